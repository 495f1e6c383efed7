/*
 * Runs DAC and phase scans over the GBTX links listed by PdmdbMaster, and turns the recorded files
 * into 2-D histogram SVGs. makePanel builds the tab whose buttons start a ScanTask. The task reads
 * the scan range from preferences, configures MuDaq and calls scan off the Swing thread, then
 * reports the result in progressTF. For each GBTX and each scan point, scan writes one 7172-byte
 * record: a little-endian int holding the point, then 512 bunch crossings of 14 bytes each.
 * makeDacScanPlots and makePhaseScanPlots read records of that size back and reduce each one to a
 * column of the plot.
 */
package cbsw.lhcb.pdmdb;

import cbsw.Csr;
import cbsw.RegisterIo;
import cbsw.RegisterIoException;
import cbsw.gui.GuiJPanel;
import cbsw.gui.Histogram2D;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.jfree.data.xy.DefaultXYZDataset;

public class ScanControl {
	Preferences prefs = Preferences.userNodeForPackage(JPDMDBDepp.class).node("JPDMDBDepp");
	RegisterIo io;
	JTextField progressTF;
	
	/**
	 * Holds the most recently constructed instance; scan sends its configuration writes through
	 * staticThis.io, while its buffer reads go through this.io.
	 */
	static ScanControl staticThis;

	enum ScanMode {
	    PHASE_SCAN, DAC_SCAN
	}

	public ScanControl() {
		staticThis = this;
	}

	public void init(RegisterIo io_) {
		io  = io_;
	}
	
	/**
	 * Create ScanControl tab panel and return it
	 * @return JPanel for scan of DAC and phase
	 */
	public GuiJPanel makePanel() {
		// The "scan." prefix given here is the same prefix carried by the keys ScanTask later
		// reads, such as scan.step and scan.begin.
		GuiJPanel responsePanel = new GuiJPanel(prefs, "scan.");
		// set up main panel 
		responsePanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		DecimalFormat iFormat = new DecimalFormat("#");

		c.gridwidth = 1;
		responsePanel.add(responsePanel.makeTF(iFormat, "step", "2", 10, "Increment", "Increment size [1,63] ([1,255])", true).getParent(), c);
		responsePanel.add(responsePanel.makeTF(iFormat, "begin", "0", 10, "Begin value", "Start value [0,63] ([0,255])", true).getParent(), c);
		responsePanel.add(responsePanel.makeTF(iFormat, "end",   "63", 10, "End value", "End value [0,63] ([0,255])", true).getParent(), c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		// scan uses this name as a String.format pattern taking dtm and then gbtx, so it needs two
		// %d conversions, as in the default scan.%d.%d.dat used by ScanTask.
		responsePanel.add(responsePanel.makeTF("fileName",   "scan.dat", 20, "Output filename", "Data file name", true).getParent(), c);

		JButton phaseScanButton = new JButton("Scan phase");
		phaseScanButton.addActionListener(ev -> {
			new ScanTask(ScanMode.PHASE_SCAN).execute();
		});
		c.gridwidth = 1;
		responsePanel.add(phaseScanButton, c);
				
		JButton dacScanButton = new JButton("Scan DAC");
		dacScanButton.addActionListener(ev -> {
			new ScanTask(ScanMode.DAC_SCAN).execute();		
		});
		c.gridwidth = 1;
		responsePanel.add(dacScanButton, c);

		progressTF = new JTextField(16);
		progressTF.setEditable(false);
		c.gridwidth = GridBagConstraints.REMAINDER;
		responsePanel.add(progressTF, c);

		return responsePanel;
	}
	
	/**
	 * Reads dacScan.<dtm>.<gbtx>.dat for dtm 0-2 and gbtx 0-1 from path, skipping any file that is
	 * absent. For each record it counts how many of 128 sampled crossings had each bit of the 14
	 * bytes set. It then plots DAC value against channel (byte*8+bit), coloured by that count.
	 * Example: i = 5 opens dacScan.2.1.dat and writes gbtx5.svg.
	 */
	static public void makeDacScanPlots(Path path) {
		for (int i = 0; i < 6; i++) {
			String fileName = "dacScan." + (i / 2) + "." + (i % 2) + ".dat";
			FileInputStream file;
			try {
				file = new FileInputStream(path.resolve(Path.of(fileName)).toFile());
			} catch (FileNotFoundException e3) {
				continue;
			}
			// Room for 64 DAC values of 112 channels each (7168 points), so DAC values must stay
			// within 0-63 to index inside these arrays.
			double [][] data = new double[3][14 * 8 * 64];
			// Same 7172-byte record size that scan writes.
			byte [] buffer = new byte[4 + 512 * 14];
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			try (file) {
				while (file.read(buffer) != -1) {
					int [] threshold = new int[14 * 8];
					byteBuffer.position(0);
					int dacValue =  byteBuffer.getInt();
					// The sampled position for iBx is 4 + 14*(4*iBx+1), so crossings 1, 5, 9, …,
					// 509 are read.
					for (int iBx = 0; iBx < 128; iBx++) {
						// every fourth record, skipping its first 14 bytes
						byteBuffer.position(4 + 56 * iBx + 14);
						
						for (int iGbtx = 0; iGbtx < 14; iGbtx++) {
						    byte bData = byteBuffer.get();
						    for (int iBit = 0; iBit < 8; iBit++) {
						    	// For bit 7 the mask is (byte)0x80 = -128; both operands
						    	// sign-extend to int, so the test still checks only bit 7.
						    	if ((bData & (byte)(1 << iBit)) != 0) {
						    		threshold[iGbtx * 8 + iBit]++;
						    	}
						    }
						}
					}
					for (int iGbtx = 0; iGbtx < 14; iGbtx++) {
						for (int iBit = 0; iBit < 8; iBit++) {
							// Example: DAC value 3, byte 2, bit 5 lands at index 3*112 + 21 = 357.
							data[0][dacValue * 112 + iGbtx * 8 + iBit] = dacValue;
							data[1][dacValue * 112 + iGbtx * 8 + iBit] = (iGbtx * 8 + iBit);
							data[2][dacValue * 112 + iGbtx * 8 + iBit] = threshold[iGbtx * 8 + iBit];
						}
					}
				}
				Histogram2D plot = new Histogram2D("");
				// The colour range 0-128 matches the most crossings one channel can count.
				plot.setPaintScale(0.0, 128.0, 128.0);
				DefaultXYZDataset dataSet = plot.getDataset();
				String gbtx = "gbtx" + i;
				dataSet.addSeries(gbtx, data);
				plot.saveAsSVG(path.resolve(Path.of(gbtx + ".svg")).toFile());
			} catch (IOException e2) {
				System.err.println("ScanControl.makeDacScanPlots(): " + e2.toString());
			}
		}
	}

	/**
	 * Reads phaseScan.<dtm>.<gbtx>.dat files the same way as the DAC plots. For each phase record
	 * it counts, per byte, how often the value changes between consecutive crossings, and plots
	 * phase against byte index.
	 */
	static public void makePhaseScanPlots(Path path) {
		for (int i = 0; i < 6; i++) {
			String fileName = "phaseScan." + (i / 2) + "." + (i % 2) + ".dat";
			FileInputStream file;
			try {
				file = new FileInputStream(path.resolve(Path.of(fileName)).toFile());
			} catch (FileNotFoundException e3) {
				continue;
			}		
			// 15 phases (0-14, the range ScanTask uses) by 14 bytes.
			double [][] data = new double[3][15 * 14];
			byte [] lastData = new byte[14];
			byte [] buffer = new byte[4 + 512 * 14];
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			try (file) {
				while (file.read(buffer) != -1) {
					int [] edgeCount = new int[14];
					byteBuffer.position(0);
					int phase =  byteBuffer.getInt();
					for (int iBx = 0; iBx < 512; iBx++) {
						for (int iGbtx = 0; iGbtx < 14; iGbtx++) {
							byte bData = byteBuffer.get();
						    // The iBx > 0 test skips comparing crossing 0 with the previous
						    // record's last value still held in lastData, so at most 511 changes
						    // are counted per byte.
						    if (iBx > 0 && (lastData[iGbtx] ^ bData) != 0) edgeCount[iGbtx] += 1;
						    lastData[iGbtx] = bData;
						}						
					}
					for (int iGbtx = 0; iGbtx < 14; iGbtx++) {
						data[0][phase * 14 + iGbtx] = phase;
						data[1][phase * 14 + iGbtx] = iGbtx;
						data[2][phase * 14 + iGbtx] = edgeCount[iGbtx];
					}
				}
				Histogram2D plot = new Histogram2D("");
				plot.setPaintScale(0.0, 256.0, 16.0);
				DefaultXYZDataset dataSet = plot.getDataset();
				String gbtx = "gbtx" + i;
				dataSet.addSeries(gbtx, data);
				plot.saveAsSVG(path.resolve(Path.of(gbtx + ".svg")).toFile());
			} catch (IOException e2) {
				System.err.println("ScanControl.makePhaseScanPlots(): " + e2.toString());
			}
		}
	}

	/**
	 * fileName is a format that takes dtm, then gbtx, as integers. Any exception is printed and
	 * ends the scan, closing the files; the result is then false.
	 */
	public boolean scan(ScanMode scanMode, int first, int last, int step, List<GbtxControl> gbtxList, String fileName) {
		Csr cfg = MuDaq.cfg;
		HashMap<String, FileOutputStream> files = new HashMap<String, FileOutputStream>();
		try {
			for (GbtxControl g: gbtxList) {
				// One stream per GBTX, keyed by "dtm<dtm>.gbtx<gbtx>"; the same key is rebuilt to
				// find the stream when writing and when closing. A file that cannot be opened
				// throws before the pulser is set up.
				files.put("dtm" + g.dtm + ".gbtx" + g.gbtx, new FileOutputStream(String.format(fileName, g.dtm, g.gbtx)));
			}
			int bufferSize = 512 * 14 + 4;
			byte [] buffer = new byte[bufferSize];
			ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			
			// pulser.count and pulser.delay are written with prefs and the defaults 80 and 1000;
			// pulser.reset is then driven 1 and then 0.
			cfg.put("pulser.count", prefs, "80", staticThis.io);
			cfg.put("pulser.delay", prefs, "1000", staticThis.io);
			cfg.put("pulser.reset", "1", staticThis.io);
			cfg.put("pulser.reset", "0", staticThis.io);			
			
			// Example: first 0, last 63, step 2 runs i = 0, 2, …, 62; at 64 the distance 64
			// exceeds 63 and the loop stops. A negative step with last below first walks down the
			// same way.
			for (int i = first; Math.abs(i - first) <= Math.abs(last - first); i += step) {				
				switch (scanMode) {
				case DAC_SCAN:
					for (int ch = 0; ch < 4; ch++) {
						// The same point goes to all four DAC channels, and the byte cast keeps
						// only its low 8 bits.
						ScaDepp.staticThis.setDac(ch, (byte)i);
					}
					break;

				case PHASE_SCAN:
					for (GbtxControl g: gbtxList) {
						for (String ePort: g.activeEPorts) {
							// The phase is written as hex text, so point 10 becomes "A".
							g.put(ePort + ".phase", String.format("%X", i));
						}
					}
					break;

				default:
					break;
				}
				// Before each point the GBT buffers and the counters are reset and the pulser is
				// started. Flags are raised with put through io and lowered with set, which is not
				// given io.
				cfg.put("daq.gbtbuf-reset", true, staticThis.io);
				cfg.set("daq.gbtbuf-reset", false);
				
				cfg.put("counter-reset", true, staticThis.io);
				cfg.put("counter-reset", false, staticThis.io);
				cfg.put("pulser-go", true, staticThis.io);
				cfg.set("pulser-go", false);
				// Waits 10 ms after pulser-go before reading the buffers.
				Thread.sleep(10);
				byte[] buf0 = new byte[8*512];
				byte[] buf1 = new byte[8*512];
				for (GbtxControl g: gbtxList) {
					// Example: dtm 1, gbtx 1 gives offset 3, so the buffers are read from
					// addresses 13 and 141.
					int offset = 2 * g.dtm + g.gbtx;
					io.get(8 + offset + 2, 0, buf0);
					io.get(136 + offset + 2, 0, buf1);
					byteBuffer.clear();
					// The record header is the scan point as a little-endian int, which the plot
					// methods read back as the DAC value or the phase.
					byteBuffer.putInt(i);
					// per bunch crossing: 6 bytes of the first buffer, then 8 bytes of the second
					for (int k = 0; k < 512; k++) {
						for (int j = 0; j < 6; j++) {
							byteBuffer.put(buf0[k * 8 + j]);
						}
						for (int j = 0; j < 8; j++) {
							byteBuffer.put(buf1[k * 8 + j]);
						}
					}
					// The record fills the array exactly (4 + 512*14 = 7172 bytes), so writing the
					// whole array writes the whole record.
					byteBuffer.flip();
					files.get("dtm" + g.dtm + ".gbtx" + g.gbtx).write(buffer);
				}
			}
			for (GbtxControl g: gbtxList) {
				files.get("dtm" + g.dtm + ".gbtx" +  g.gbtx).close();
			}
			// set gbtx phases back to 5
			if (scanMode.equals(ScanMode.PHASE_SCAN)) {
				for (GbtxControl g: gbtxList) {
					for (String ePort: g.activeEPorts) {
						g.put(ePort + ".phase", "5");
					}
				}
			}
		} catch (Exception e1) {
			System.err.println("ScanControl.scan(): " + e1.toString());
			for (FileOutputStream file : files.values()) {
				try {
					file.close();
				} catch (IOException e2) {
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Runs one scan off the event thread: doInBackground returns the result of scan, and done
	 * shows it in progressTF.
	 */
	class ScanTask extends SwingWorker<Boolean, String> {
		ScanMode scanMode;
		
		public ScanTask(ScanMode scanMode) {
			this.scanMode = scanMode;
		}

		@Override
		protected Boolean doInBackground() {
			List<GbtxControl> gbtxList = new ArrayList<GbtxControl>();
			// Every GBTX of every DTM in PdmdbMaster takes part in the scan.
			for (DtmControl d : PdmdbMaster.pdmdbMaster.dtmList) {
				gbtxList.addAll(d.gbtxList);
			}
			try {
				int step, begin, end;
				String fileName;
				switch (scanMode) {
				case DAC_SCAN:
					step = prefs.getInt("scan.step", 2);
					begin = prefs.getInt("scan.begin", 0);
					end = prefs.getInt("scan.end", 63);
					// File names get a dac- or phase- prefix, so with the default pattern, dtm 0
					// gbtx 1 writes dac-scan.0.1.dat.
					fileName = "dac-" + prefs.get("scan.fileName", "scan.%d.%d.dat");
					MuDaq.muDaq.cfg.put("tfc-d", "0", staticThis.io);
					MuDaq.muDaq.cfg.put("tfctog-enable", "1", staticThis.io);
					break;
					
				case PHASE_SCAN:
					// A phase scan ignores the panel values and always runs phases 0-14 in steps
					// of 1, matching the 15 columns that makePhaseScanPlots allocates.
					step = 1; begin = 0; end = 14;
					fileName = "phase-" + prefs.get("scan.fileName", "scan.%d.%d.dat");
					MuDaq.muDaq.cfg.put("tfc-d", "A", staticThis.io);
					MuDaq.muDaq.cfg.put("tfctog-enable", "0", staticThis.io);
					break;
					
				default:
					step = prefs.getInt("scan.step", 2);
					begin = prefs.getInt("scan.begin", 0);
					end = prefs.getInt("scan.end", 63);
					fileName = prefs.get("scan.fileName", "scan.%d.%d.dat");
					break;
				}
				return scan(scanMode, begin, end, step, gbtxList, fileName);
			} catch (RegisterIoException e) {
				System.err.println("ScanControl.ScanTask.doInBackground(): " + e.toString());
				return false;
			}
		}
		
		@Override
		protected void done() {
			 try {
				// get() returns the Boolean from doInBackground; any exception thrown by it leaves
				// the text unchanged.
				if(get()) {
					progressTF.setText("Scan complete");
				} else {
					progressTF.setText("Scan failed");
				}
			} catch (Exception e) {
			}
		}
		@Override
		protected void process(List<String> messages) {
			// Messages arrive in batches and each one overwrites the previous, so only the newest
			// stays shown.
			for (String message: messages) {
				progressTF.setText(message);
			}
		}
	}

}
