/*
 * Runs server workflows against test files listed in the input document and reports each run in an
 * XML document rooted at Data. execute walks the Process elements, and for each Files child it
 * parses the input file from the user's repository folder and calls executeWorkflow on the server
 * instance. When a Result path is given, it writes the result to that file, and when an Output
 * path is also given, it compares the result byte by byte with that file. resolveInRepository
 * builds each file path and rejects any that normalizes outside the configured repository. execute
 * sets this status to error only when the whole run aborts.
 */
package de.lanritro.integration.adapter.processtester;

import de.lanritro.Copyright;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.api.i_iXjava;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class ProcessTester implements Adapter
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessTester.class);

	/**
	 * init replaces this with the status the caller supplies, and getStatus returns whichever
	 * object is current.
	 */
	private Status status = new Status();

	/**
	 * Server entry point through which each workflow is executed.
	 */
	private i_iXjava myXserv = iXserv.INSTANCE;
	/**
	 * Empty bean returned by getConfigurationBean; execute reads no settings from it.
	 */
	private final Configuration cbean = new Configuration();

	public ProcessTester()
	{
	}

	/**
	 * This method is called by the X4 Integration Server to execute the adapter
	 * 
	 * @param input X4Document which serves as input for the adapter
	 * @return X4Document which contains the output of the program
	 */

	public X4Document execute(X4Document input)
	{

		String strX4Repository = "";
		Document outputDocument = null;
		SAXReader xmlReader = X4XMLReaderFactory.createSAXReader();

		try
		{
			// Umgebungsvariablen einlesen
			outputDocument = DOM4jUtils.createDocumentWithRootElement("Data");
			// Paths are later built by plain concatenation, so the repository needs a trailing
			// separator; "/data/repo" becomes "/data/repo/", while "C:\repo\" stays unchanged.
			strX4Repository = X4ConfigFactory.get().getValue("x4.xstore.repositoryPath");
			if (!strX4Repository.endsWith("/") && !strX4Repository.endsWith("\\"))
				strX4Repository += "/";

			// Prozessliste einlesen
			List lstProcesses = input.getAsDocument().selectNodes("//Process");
			Iterator itProcesses = lstProcesses.iterator();
			while (itProcesses.hasNext())
			{
				long lPID = -1;
				long lState = -10;
				// Sums only the executeWorkflow calls that returned, for the average logged after
				// the file loop.
				long processTime = 0;
				Element eProcess = (Element) itProcesses.next();

				// A Process without a User or Name child gives a null node here, and the resulting
				// exception ends the whole run in the outer catch.
				String strUserID = eProcess.selectSingleNode("User").getStringValue();
				String strName = eProcess.selectSingleNode("Name").getStringValue();

				List lstFiles = eProcess.selectNodes("Files");
				Iterator itFiles = lstFiles.iterator();
				long numFiles = 0;
				LOGGER.debug("Processing process " + strName);
				while (itFiles.hasNext())
				{
					numFiles++;
					long fileStartTime = System.currentTimeMillis();

					// One report element per Files entry, created first so errors and timings can
					// be attached to it.
					Element eResult = outputDocument.getRootElement().addElement("Process");
					eResult.addAttribute("Name", strName);
					Element eFiles = (Element) itFiles.next();
					String strInput = eFiles.selectSingleNode("Input").getStringValue();
					String strOutput = eFiles.selectSingleNode("Output").getStringValue();
					String strResult = eFiles.selectSingleNode("Result").getStringValue();
					eResult.addAttribute("Input", strInput);

					// Resolving and parsing the input happen outside the inner try, so a missing
					// or unparsable input file aborts the whole run and returns error text instead
					// of a report.
					File fInput = resolveInRepository(strX4Repository, strUserID, strInput);
					Document docInputData = xmlReader.read(fInput);

					// Reset for each file so a failed run reports -1 instead of the previous
					// file's values.
					lPID = -1;
					lState = -1;
					try
					{
						// Ausführen
						long startTime = System.currentTimeMillis();

						Result objResult = myXserv.executeWorkflow(strUserID, strName, null, docInputData);

						long endTime = System.currentTimeMillis();
						long time = (endTime - startTime);
						processTime += time;
						eResult.addAttribute("ExecutionTime", Long.toString(time));
						LOGGER.debug("Execution time " + time);

						X4Document docResultData = objResult.getResultAsX4Document();

						lPID = objResult.getPid();
						lState = objResult.getNumStatus();

						// Output is only compared when a Result path is also given.
						if (docResultData != null && !strResult.isEmpty())
						{
							eResult.addAttribute("Result", strResult);
							try (FileOutputStream fos = new FileOutputStream(resolveInRepository(strX4Repository, strUserID, strResult)))
							{
								fos.write(docResultData.getAsByteArray());
							}
							if (!strOutput.isEmpty())
							{
								boolean bEqual = true;
								X4Document docOutputData;
								try
								{
									File fOutput = resolveInRepository(strX4Repository, strUserID, strOutput);
									docOutputData = X4DocumentFactory.createX4Document(xmlReader.read(fOutput));
								}
								catch (DocumentException docex)
								{
									// maybe its just not a xml document
									byte[] baTemp = new byte[3072];
									// Expected output that is not XML is read raw in 3072-byte
									// chunks and wrapped as a byte document, so both sides can be
									// compared as bytes.
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									try (FileInputStream in = new FileInputStream(resolveInRepository(strX4Repository, strUserID, strOutput)))
									{
										int c;
										while ((c = in.read(baTemp, 0, baTemp.length)) != -1)
											baos.write(baTemp, 0, c);
									}
									baos.close();
									docOutputData = X4DocumentFactory.createX4Document(baos.toByteArray(), null, null);
								}

								byte[] baOutput = docOutputData.getAsByteArray();
								byte[] baResult = docResultData.getAsByteArray();

								// Lengths must match first; for example, 120 result bytes against
								// 121 expected bytes gives Equal=false without a scan.
								if (baResult.length == baOutput.length)
								{
									for (int l = 0; l < baResult.length; l++)
										if (baResult[l] != baOutput[l])
										{
											bEqual = false;
											// Setting l to the length ends the loop at the first
											// differing byte.
											l = baResult.length;
										}
								}
								else
									bEqual = false;
								eResult.addAttribute("Equal", Boolean.toString(bEqual));
							}
						}
					}
					catch (Exception e)
					{
						LogHelper.generalError(e);
						// Failures inside this try are recorded on this file's element, and the
						// loop moves on to the next file.
						eResult.addAttribute("Error", e.toString());
					}
					// Written even after an error, holding -1 if executeWorkflow never returned.
					eResult.addAttribute("PID", Long.toString(lPID));
					eResult.addAttribute("State", Long.toString(lState));

					// Runtime to process the complete file:
					long fileEndTime = System.currentTimeMillis();
					long fileTime = (fileEndTime - fileStartTime);
					// Covers the result writing and the comparison as well, unlike ExecutionTime,
					// which times only executeWorkflow.
					eResult.addAttribute("TimeNeededToProcessAFile", Long.toString(fileTime));

				} // while
				LOGGER.debug("End processing " + strName);
				// Uses integer division in milliseconds; a process with no Files entries logs 0
				// instead of dividing by zero.
				LOGGER.debug("Process: " + strName + " Time: " + processTime + " ms Average time: " + (numFiles > 0 ? processTime / numFiles : 0) + " ms");
			} // while
			return X4DocumentFactory.createX4Document(outputDocument);
		}
		catch (Exception e)
		{
			// Any failure that escapes the inner try replaces the whole report with the exception
			// text.
			LogHelper.generalError(e);
			status.setError();
			return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
		}
	}

	/**
	 * Normalizes repository + userId + "/" + name to resolve ".." segments. For example, with
	 * repository "/repo/", the name "../../etc/x" becomes "/etc/x", which lies outside "/repo" and
	 * throws. The returned File is the unnormalized one.
	 */
	private static File resolveInRepository(String repository, String userId, String name) throws IOException
	{
		Path base = new File(repository).toPath().toAbsolutePath().normalize();
		File file = new File(repository + userId + "/" + name);
		Path target = file.toPath().toAbsolutePath().normalize();
		if (!target.startsWith(base))
			throw new IOException("Path is outside of the repository: " + userId + "/" + name);
		return file;
	}

	public Status getStatus()
	{
		return status;
	}

	public void cleanup() throws AdapterException
	{
	}

	public Object getConfigurationBean()
	{
		return cbean;
	}

	/**
	 * Adopts the supplied status, so later setError calls in execute act on that object.
	 */
	public void init(Status status, long actionId) throws AdapterException
	{
		this.status = status;
	}

	public static class Configuration
	{
	}

}
