/*
 * Reads the attributes of a data queue, job queue or output queue on an IBM i system into a
 * string-keyed map. For data and job queues, a QSYS program is called through ProgramCall with a
 * 150-byte receiver. Fields are then decoded at fixed offsets by readText and readBin4, which
 * return "" or -1 instead of throwing when the buffer is short. Output queues are read through
 * OutputQueue attribute getters instead. Each public method returns a new empty map for null or
 * empty arguments. If the call fails, the error is logged and the map is returned as far as it was
 * filled.
 */
package com.adventnet.server.as400.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ErrorCodeParameter;
import com.ibm.as400.access.OutputQueue;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AS400QueueUtil {

	/**
	 * Used both as the size of the output buffer and as the length passed in parameter 2, so every
	 * offset read must fit within it; the furthest read, the job-queue Bin4 at 140, ends at byte
	 * 144.
	 */
	private static final int RECEIVER_VAR_LEN = 150;

	/**
	 * Reads a string slice from the response buffer without throwing on
	 * short/empty buffers. Returns "" when the access is out-of-bounds.
	 */
	private static String readText(byte[] data, int off, int len, AS400Text codec, EnterpriseAppLogger logger) {
		// Only the bounds check uses len; the codec decodes its own fixed width, so callers pass
		// the codec's width. For example, off=19 with len=50 needs at least 69 bytes, or "" is
		// returned.
		if (data == null || off < 0 || off + len > data.length) {
			logger.trace("[AS400Util] readText OOB off=" + off + " len=" + len + " bufLen=" + (data == null ? 0 : data.length));
			return "";
		}
		Object o = codec.toObject(data, off);
		// Objects.toString turns a null result into "", and trim drops the blank padding of the
		// fixed-width field.
		return Objects.toString(o, "").trim();
	}

	/**
	 * Reads a 4-byte int from the response buffer without throwing. Returns -1
	 * when out-of-bounds.
	 */
	private static int readBin4(byte[] data, int off, AS400Bin4 codec, EnterpriseAppLogger logger) {
		if (data == null || off < 0 || off + 4 > data.length) {
			logger.trace("[AS400Util] readBin4 OOB off=" + off + " bufLen=" + (data == null ? 0 : data.length));
			return -1;
		}
		Object o = codec.toObject(data, off);
		// A non-numeric result gives the same -1 as an out-of-bounds read.
		return (o instanceof Number) ? ((Number) o).intValue() : -1;
	}

	/**
	 * Builds an input ProgramParameter holding a 4-byte binary value.
	 */
	private static ProgramParameter inputBin4Param(int value) {
		// Encodes the value as a 4-byte binary input parameter.
		return new ProgramParameter(new AS400Bin4().toBytes(value));
	}

	public static Map<String, Object> getDataQueueAttributes(AS400 as400, String dataQueue, String library, EnterpriseAppLogger logger) {

		// Guard against null/empty inputs.
		if (as400 == null || dataQueue == null || dataQueue.isEmpty() || library == null || library.isEmpty()) {
			if (logger != null) {
				logger.warn("getDataQueueAttributes called with null/empty parameter: as400=" + as400
						+ " dataQueue=" + dataQueue + " library=" + library);
			}
			return new HashMap<>();
		}

		// Stays empty when the program does not run, and may be partly filled when an exception
		// interrupts the reads.
		Map<String, Object> map = new HashMap<>();
		try {

			QSYSObjectPathName programPath = new QSYSObjectPathName("QSYS", "QMHQRDQD", "PGM");
			QSYSObjectPathName dtaqPath = AS400ObjectUtil.buildPath(library, dataQueue, "DTAQ");

			ProgramCall pgmCall = new ProgramCall(as400);
			ProgramParameter[] params = new ProgramParameter[4];
			pgmCall.setParameterList(params);

			// Parameter 1: Receiver Variable
			params[0] = new ProgramParameter(RECEIVER_VAR_LEN);

			// Parameter 2: Length of the Receiver Variable
			params[1] = inputBin4Param(RECEIVER_VAR_LEN);

			// Parameter 3: Format Name for the data queue
			AS400Text formatCodec = new AS400Text(8, as400);
			// The 8-byte codec pads or fits the format name to the field width the API parameter
			// uses.
			byte[] descFormat = formatCodec.toBytes("RDQD0100");
			params[2] = new ProgramParameter(descFormat);

			// Parameter 4: Qualified DTAQ
			AS400Text qualDTAQ = new AS400Text(20, as400);
			// The qualified object name is converted into a 20-byte text field.
			byte[] qualDTAQname = qualDTAQ.toBytes(dtaqPath.toQualifiedObjectName());
			params[3] = new ProgramParameter(qualDTAQname);

			// Set the program to call
			pgmCall.setProgram(programPath.getPath());

			// When run returns false, no fields are decoded and only the server messages are
			// logged.
			if (pgmCall.run()) {
				AS400Bin4 bin4Codec = new AS400Bin4();
				AS400Text text50Codec = new AS400Text(50, as400);
				AS400Text text1Codec = new AS400Text(1, as400);

				// Receiver bytes written by the program; all reads below index into this array.
				byte[] data = params[0].getOutputData();

				map.put("DATAQUEUE", dataQueue);
				map.put("LIBRARY", library);
				map.put("IFSPATH", dtaqPath.getPath());
				
				String sequence = readText(data, 16, 1, text1Codec, logger);
				// F, L and K become *FIFO, *LIFO and *KEYED; any other byte, including "" from a
				// short buffer, is stored as read.
				sequence =  "F".equals(sequence) ? "*FIFO" : "L".equals(sequence) ? "*LIFO" : "K".equals(sequence) ? "*KEYED" : sequence;
				map.put("SEQUENCE", sequence);
				map.put("MESSAGES", readBin4(data, 72, bin4Codec, logger));
				map.put("ENTRIES_ALLOCATED", readBin4(data, 76, bin4Codec, logger));
				map.put("MAX_ENTRIES", readBin4(data, 100, bin4Codec, logger));
				map.put("INITIAL_ENTRIES", readBin4(data, 104, bin4Codec, logger));
				// Two negative values are special markers: -2 becomes "*MAX2GB" and -1 becomes
				// "*MAX16MB". Any other value becomes its decimal text, so 5000 becomes "5000".
				int rawMaxEntries = readBin4(data, 108, bin4Codec, logger);
				String maxEntriesSpec;
				if (rawMaxEntries == -2) {
					maxEntriesSpec = "*MAX2GB";
				} else if (rawMaxEntries == -1) {
					maxEntriesSpec = "*MAX16MB";
				} else {
					maxEntriesSpec = Integer.toString(rawMaxEntries);
				}
				map.put("MAX_ENTRIES_SPECIFIED", maxEntriesSpec);
				String type = readText(data, 69, 1, text1Codec, logger);
				// "0" maps to *STD and "1" to *DDM; other values pass through unchanged.
				type = "0".equals(type) ? "*STD" : "1".equals(type) ? "*DDM" : type;

				map.put("TYPE", type);
				// The 50-byte description starting at 19 ends at 69, the same byte read for TYPE
				// above.
				map.put("DESCRIPTION", readText(data, 19, 50, text50Codec, logger));

			} else {
				AS400Message[] msgList = pgmCall.getMessageList();
				logger.error("Data queue program did not run for " + dataQueue + " in " + library);
				for (AS400Message as400Message : msgList) {
					logger.error("Data queue failure message: " + as400Message.getText());
				}
			}
		} catch (Exception e) {
			// as400 is non-null here because of the guard, but logger is used without a null
			// check.
			logger.error("Failed to get data queue attributes for " + dataQueue + " in " + library + " on " + as400.getSystemName(), e);
		}
		return map;
	}
	
	/**
	 * Follows the same call-and-decode path as getDataQueueAttributes. It adds a fifth
	 * ErrorCodeParameter and decodes a different format at different offsets.
	 */
	public static Map<String, Object> getJobQueueAttributes(AS400 as400, String jobQueue, String library, EnterpriseAppLogger logger) {

		if (as400 == null || jobQueue == null || jobQueue.isEmpty() || library == null || library.isEmpty()) {
			if (logger != null) {
				logger.warn("getJobQueueAttributes called with null/empty parameter: as400=" + as400
						+ " jobQueue=" + jobQueue + " library=" + library);
			}
			return new HashMap<>();
		}

		Map<String, Object> map = new HashMap<>();
		try {

			QSYSObjectPathName programPath = new QSYSObjectPathName("QSYS", "QSPRJOBQ", "PGM");
			QSYSObjectPathName jobqPath = AS400ObjectUtil.buildPath(library, jobQueue, "JOBQ");

			ProgramCall pgmCall = new ProgramCall(as400);

			ProgramParameter[] params = new ProgramParameter[5];
			pgmCall.setParameterList(params);

			// Parameter 1: Receiver Variable
			params[0] = new ProgramParameter(RECEIVER_VAR_LEN);

			// Parameter 2: Length of the Receiver Variable
			params[1] = inputBin4Param(RECEIVER_VAR_LEN);

			// Parameter 3: Format Name for the job queue
			AS400Text formatCodec = new AS400Text(8, as400);
			byte[] jobqFormat = formatCodec.toBytes("JOBQ0100");
			params[2] = new ProgramParameter(jobqFormat);

			// Parameter 4: Qualified JOBQ
			AS400Text qualJOBQ = new AS400Text(20, as400);
			byte[] qualJOBQname = qualJOBQ.toBytes(jobqPath.toQualifiedObjectName());
			params[3] = new ProgramParameter(qualJOBQname);
			
			//Parameter 5: Error code (for throwing API exceptions)
			params[4] = new ErrorCodeParameter();
			// Set the program to call
			pgmCall.setProgram(programPath.getPath());

			// Unlike the data-queue path, this path also records a fixed TYPE of "JOBQ" alongside
			// the decoded fields.
			if (pgmCall.run()) {
				AS400Bin4 bin4Codec = new AS400Bin4();
				AS400Text text50Codec = new AS400Text(50, as400);
				AS400Text text10Codec = new AS400Text(10, as400);
				byte[] data = params[0].getOutputData();

				map.put("JOBQUEUE", jobQueue);
				map.put("LIBRARY", library);
				map.put("TYPE", "JOBQ");
				map.put("IFSPATH", jobqPath.getPath());
				// Offsets are not read in order; the subsystem name at 62 and its library at 122
				// are separate 10-byte fields.
				map.put("SUBSYSTEM", readText(data, 62, 10, text10Codec, logger));
				map.put("SUBSYSTEM_LIBRARY", readText(data, 122, 10, text10Codec, logger));
				map.put("SEQUENCE_NUMBER", readBin4(data, 132, bin4Codec, logger));
				map.put("STATUS", readText(data, 52, 10, text10Codec, logger));
				// JOBS and CURRENT_ACTIVE, like every readBin4 field, hold -1 when the buffer is
				// too short.
				map.put("JOBS", readBin4(data, 48, bin4Codec, logger));
				map.put("CURRENT_ACTIVE", readBin4(data, 140, bin4Codec, logger));
				map.put("DESCRIPTION", readText(data, 72, 50, text50Codec, logger));

			} else {
				AS400Message[] msgList = pgmCall.getMessageList();
				logger.error("Job queue program did not run for " + jobQueue + " in " + library);
				for (AS400Message as400Message : msgList) {
					logger.error("Job queue failure message: " + as400Message.getText());
				}
			}
		} catch (Exception e) {
			// The map is returned with whatever keys were already put before the exception.
			logger.error("Failed to get job queue attributes for " + jobQueue + " in " + library + " on " + as400.getSystemName(), e);
		}
		return map;
	}

	/**
	 * Reads attributes through the OutputQueue class by numeric attribute ID rather than by
	 * decoding a receiver buffer.
	 */
	public static Map<String, Object> getOutQueueAttributes(AS400 as400, String outQueue, String library, EnterpriseAppLogger logger) {

		if (as400 == null || outQueue == null || outQueue.isEmpty() || library == null || library.isEmpty()) {
			if (logger != null) {
				logger.warn("getOutQueueAttributes called with null/empty parameter: as400=" + as400
						+ " outQueue=" + outQueue + " library=" + library);
			}
			return new HashMap<>();
		}

		Map<String, Object> map = new HashMap<>();

		try {

			QSYSObjectPathName outqPath = AS400ObjectUtil.buildPath(library, outQueue, "OUTQ");

			// The object is built from the IFS-style path that AS400ObjectUtil.buildPath produces.
			OutputQueue outq = new OutputQueue(as400, outqPath.getPath());
			// The four identifying keys are put before any attribute is fetched. If a later getter
			// throws, these keys and the attributes already read remain in the returned map.
			map.put("OUTQUEUE", outQueue);
			map.put("LIBRARY", library);
			map.put("TYPE", "OUTQ");
			map.put("IFSPATH", outqPath.getPath());
			map.put("SEQUENCE", outq.getStringAttribute(71));
			map.put("STATUS", outq.getStringAttribute(75));
			map.put("FILES", outq.getIntegerAttribute(69));
			map.put("WRITER", outq.getStringAttribute(121));
			map.put("WRITER_STATUS", outq.getStringAttribute(123));
			map.put("PRINTER", outq.getStringAttribute(89));
			map.put("DATAQUEUE", outq.getStringAttribute(-2));
			map.put("DESCRIPTION", outq.getStringAttribute(109));

		} catch (Exception e) {
			logger.error("Failed to get output queue attributes for " + outQueue + " in " + library + " on " + as400.getSystemName(), e);
		}
		return map;
	}
	
}
