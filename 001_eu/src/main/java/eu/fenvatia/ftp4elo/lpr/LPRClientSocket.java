package eu.fenvatia.ftp4elo.lpr;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.Socket;

/**
 * Serves one accepted connection on its own thread. The stream is read to its end and passed to
 * the server's job handler as start, data and finish events.
 */
public class LPRClientSocket extends Thread {
	private static final String RAW_CMD_START = "" + ((char)0x1b) + "%-12345X";
	private static final String RAW_ENTERLANGUAGE = "ENTER LANGUAGE";
	private static final String RAW_COMMENT = "COMMENT";
	
	private Socket clientSocket = null;
	private DataInputStream inputStream = null;
	private LPRServerSocket serverSocket = null;

	public LPRClientSocket(Socket sock,LPRServerSocket servSocket) throws IOException {
		clientSocket = sock;
		inputStream = new DataInputStream(clientSocket.getInputStream());
		serverSocket = servSocket;
	}
	
	@Override
	public void run() {
		// Reads leave 100 bytes spare so that bytes fetched past the data by the trailing check
		// still fit in the buffer.
		byte[] buffer = new byte[16 * 1000];
		int read = -1;
		int offset = 0;
		StringBuilder header = new StringBuilder();
		boolean inHeader = true;
		String rawCmds[] = null;
		int i;
		
		LPRPrintJob printJob = new LPRPrintJob();
		
		try {
			printJob.setRemoteAddress(clientSocket.getInetAddress());
			// On the LPR port a stream that starts with the RFC 1179 receive-job command (0x02) is
			// read as commands and counted files, each acknowledged; any other goes to the loop below
			int first = -1;
			if (!serverSocket.isRawPort()) {
				PushbackInputStream in = new PushbackInputStream(clientSocket.getInputStream());
				// Peek at the first byte and push it back so that the receive-job reader or the
				// loop still sees it. On an empty stream first stays -1, and the loop ends at
				// once.
				first = in.read();
				if (first >= 0) {
					in.unread(first);
				}
				// Later reads, including those through printJob, must go through the pushback
				// stream.
				inputStream = new DataInputStream(in);
			}
			printJob.setInputStream(inputStream);
			if (first == 2) {
				receiveLprJob(printJob);
				return;
			}
			
			while (true) {
				// Read data into the buffer
				read = inputStream.read(buffer, 0, buffer.length - 100);
				
				// Check if there is any data left
				if (read <= 0) {
					break;
				}
				
				offset = 0;
				
				// Check if we are still in the header
				if (inHeader) {
					// The header persists across reads. A stream whose very first char is "%" is
					// PostScript with no header line.
					for (i=0;i<read;i++) {
						// Add the char to the string builder
						header.append((char)buffer[i]);
						
						// Look if we have reached the postscript data
						if (header.toString().startsWith("%")) {
							inHeader = false;
							// Offset i keeps the "%" in the data passed on.
							offset = i;
							printJob.setPostScript(true);
							
							// Raise the handleStart event
							serverSocket.getJobHandler().handleStart(printJob);
							
							break;
						}

						// Check if this is the end of the line
						if (header.toString().endsWith("\n")) {
							String h = header.toString();
							
							// Check if this looks like a raw header
							if (serverSocket.isRawPort() && h.toUpperCase().indexOf(RAW_ENTERLANGUAGE) >= 0) {
								// Remove the RAW command start
								h = h.replace(RAW_CMD_START, "");
								// Split the commands
								rawCmds = h.split("\\@PJL");
								// Process the commands
								for (int j=0;j<rawCmds.length;j++) {
									// Get the command
									rawCmds[j] = rawCmds[j].trim().toUpperCase();
									// Check if this is the lang command
									if (rawCmds[j].startsWith(RAW_ENTERLANGUAGE)) {
										// Check if this is postscript
										if (rawCmds[j].endsWith("POSTSCRIPT")) {
											printJob.setPostScript(true);
										}
									}
								}
								
								// Correct the offset
								inHeader = false;
								// i + 1 skips the newline that ends the header line.
								offset = i + 1;
								
								// Raise the Start event for the filehandler
								serverSocket.getJobHandler().handleStart(printJob);
								
								// Continue with the main binary data
								break;
							}
						}
					}
				} else if (serverSocket.isRawPort() && read >= RAW_CMD_START.length()) {
					boolean notMatch = false;
					int j1;
					char c1;
					
					// Cut off trailing RAW_CMD_START sequences from the data
					for (int i1=0;!notMatch;i1++) {
						j1 = read - RAW_CMD_START.length();
						int res = -1;
						
						c1 = RAW_CMD_START.charAt(0);
						
						// Search backwards for the first char of RAW_CMD_START
						while (j1>=0) {
							if (buffer[j1] == c1) {
								res = j1;
								break;
							}
							
							j1--;
						}
						
						// Stop if no candidate position was found
						if (res == -1) {
							break;
						}
						
						for (j1=0;j1<RAW_CMD_START.length();j1++) {
							if ((res + j1) > read) {
								if (i1 == 0) {
									buffer[res + j1] = inputStream.readByte();
								}
							}

							if (buffer[res + j1] != RAW_CMD_START.charAt(j1)) {
								notMatch = true;
								break;
							}
						}
						
						// Skip the start code found at this position
						if (!notMatch) {
							read = res;
						}
					}
				}
				
				// Check if we can raise the data event
				if (!inHeader) {
					// Offset is nonzero only in the chunk where the header ended.
					serverSocket.getJobHandler().handleData(printJob,buffer,offset,read - offset);
				}
			}
			
			// Raise the end event
			serverSocket.getJobHandler().handleFinish(printJob);
		} catch (IOException ioex) {
			// Just catch this one
		} catch (LPRException ex) {
			// A handler failure marks the job's files for deletion before the finish event.
			printJob.setDeleteFiles(true);
			// Raise the end event
			serverSocket.getJobHandler().handleFinish(printJob);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (Exception ex1) {
				// Ignore errors on close
			}
		}
	}

	/**
	 * RFC 1179 "receive job": acknowledges the command and each control/data file subcommand and
	 * file with a 0 byte, as lpd clients wait for it; each data file goes to the job handler, the
	 * control file is dropped. Other commands (queue state, remove) are not answered.
	 */
	private void receiveLprJob(LPRPrintJob printJob) throws IOException, LPRException {
		OutputStream out = clientSocket.getOutputStream();
		String cmd = readLine();
		// The line must start with the 0x02 byte. The rest of the line is not used.
		if (cmd == null || cmd.length() == 0 || cmd.charAt(0) != 2) {
			return;
		}
		out.write(0);
		byte[] buffer = new byte[16 * 1000];
		// Subcommands: 2 = control file, 3 = data file, "<code><count> <name>"
		while ((cmd = readLine()) != null && cmd.length() > 0 && (cmd.charAt(0) == 2 || cmd.charAt(0) == 3)) {
			// The count runs from after the code byte to the first space, e.g. code, then "123
			// dfA001host" gives 123.
			long count = Long.parseLong(cmd.substring(1, cmd.indexOf(' ')).trim());
			out.write(0);
			boolean dataFile = (cmd.charAt(0) == 3);
			boolean started = false;
			while (count > 0) {
				// Never asks for more than count, so the 0 byte ending the file is not read as
				// data.
				int read = inputStream.read(buffer, 0, (int) Math.min(buffer.length, count));
				if (read <= 0) {
					throw new IOException("Connection closed within a file");
				}
				if (dataFile) {
					if (!started) {
						// PostScript is decided by the first byte of the file's first chunk only.
						printJob.setPostScript(buffer[0] == '%');
						serverSocket.getJobHandler().handleStart(printJob);
						started = true;
					}
					serverSocket.getJobHandler().handleData(printJob, buffer, 0, read);
				}
				count -= read;
			}
			// The file ends with a 0 byte
			inputStream.readByte();
			// An empty data file or a control file raises no events.
			if (started) {
				serverSocket.getJobHandler().handleFinish(printJob);
			}
			out.write(0);
		}
	}

	/**
	 * Reads one command line (without the LF); null at the end of the stream
	 */
	private String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		// A "\r" before the LF stays in the line.
		while ((c = inputStream.read()) != '\n') {
			if (c < 0) {
				return line.length() > 0 ? line.toString() : null;
			}
			line.append((char) c);
		}
		return line.toString();
	}
}
