/*
 * Loads columns 2 and 3 of a semicolon-separated file into the down and up throughput lists,
 * skipping the first line as a header. Long files are shrunk to about maxNoOfEntries points by
 * averaging groups of consecutive rows. maxNoOfEntries must be called before read: size starts at
 * 0, and dividing by it throws ArithmeticException. Each read clears and refills the same lists
 * the getters return.
 */
package com.ericsson.uecontrol.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CSVReader {

	private static final Logger log = Logger.getLogger(CSVReader.class);

	private File file;
	private int size;
	private ArrayList<Long> downThroughput;
	private ArrayList<Long> upThroughput;

	public CSVReader(File path) {
		file = path;
		downThroughput = new ArrayList<Long>();
		upThroughput = new ArrayList<Long>();
	}

	public void maxNoOfEntries(int n) {
		size = n;
	}

	public ArrayList<Long> getDownThroughput() {
		return downThroughput;
	}

	public ArrayList<Long> getUpThroughput() {
		return upThroughput;
	}

	public void read() throws IOException {

		// get every nth entry
		int everyNLines = getNrOfLines(file) / size;
		// For example, a count of 1000 with size 100 groups rows in tens; a file with fewer lines
		// than size gives 0, which is raised to 1 so every row is kept.
		if (everyNLines <= 0) {
			everyNLines = 1;
		}

		BufferedReader in = null;
		try {
			downThroughput.clear();
			upThroughput.clear();
			in = new BufferedReader(new FileReader(file));
			in.readLine(); // skip first line
			String line;
			String[] cols;
			// getting every N line value
			long x = 0L;
			long y = 0L;
			int i = 0;
			// Set once a row has started the first average, which is then added when the next one
			// starts, or after the last row.
			boolean averaging = false;
			while ((line = in.readLine()) != null) {
				cols = line.split(";");
				// Rows with fewer than five fields are skipped but still advance i, so they shift
				// the group boundaries.
				if (cols.length > 4) {
					if (i % everyNLines == 0) {
						/* append and start new average */
						if (averaging) {
							downThroughput.add(x);
							upThroughput.add(y);
						}
						// Parse errors in these columns throw NumberFormatException out of read;
						// the finally still closes the file.
						x = Long.parseLong(cols[2]);
						y = Long.parseLong(cols[3]);
					} else {
						/* calculate average */
						x = (Long.parseLong(cols[2]) + x) / 2;
						// Halves the running value with each row, so later rows weigh more: rows
						// 10, 20, 30 give 15, then 22 with integer division.
						y = (Long.parseLong(cols[3]) + y) / 2;
					}
					averaging = true;
				}
				i++;
			}
			if (averaging) {
				downThroughput.add(x);
				upThroughput.add(y);
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}

	}

	private static int getNrOfLines(File file) throws IOException {
		LineNumberReader lnr = null;
		try {
			lnr = new LineNumberReader(new FileReader(file));
			// Skipping to the end counts the line terminators; the +1 adds a final line with no
			// terminator, so a file ending in a newline is counted one higher.
			lnr.skip(Long.MAX_VALUE);
		} finally {
			if (lnr != null) {
				lnr.close();
			}
		}
		return lnr.getLineNumber() + 1;
	}
}
