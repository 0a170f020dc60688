/*
 * Tests the process tester adapter, which runs a process on input files, writes each result to a
 * file in the repository and compares it with an expected output. The helper builds a Tests
 * document with one Process for alice and one Files entry per triple of input, expected output and
 * result file. It runs the adapter and returns the Process elements of the answer, one per entry.
 * Each test creates the repository itself, since the files differ.
 */
package de.lanritro.integration.adapter.processtester;

import static de.lanritro.integration.adapter.TestRepository.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.TestRepository;
import de.lanritro.integration.adapter.core.Status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessTesterTest {
    private final Status status = new Status();
    /**
     * A field rather than a parameter, so a test can pass it to create and later check files under
     * it.
     */
    @TempDir
    Path folder;

    @AfterEach
    void dropRepository() {
        System.clearProperty(TestRepository.PROPERTY);
    }

    private List<Element> test(String process, String... files) throws Exception {
        StringBuilder input = new StringBuilder("<Tests><Process><User>alice</User><Name>" + process + "</Name>");
        // Files come in triples of input, expected output and result name; six names give two
        // Files entries.
        for (int i = 0; i < files.length; i += 3) {
            input.append("<Files><Input>").append(files[i]).append("</Input><Output>").append(files[i + 1])
                    .append("</Output><Result>").append(files[i + 2]).append("</Result></Files>");
        }
        String output = run("alice", ProcessTester.class, input + "</Process></Tests>", status);
        // Status must be 1 even when a comparison fails or a path is refused, so such outcomes
        // show only as attributes. The output is the failure message.
        assertEquals(1, status.getStatus(), output);
        return DocumentHelper.parseText(output).getRootElement().elements("Process");
    }

    @Test
    void writesTheResultsAndComparesThemWithTheExpectedOutputs() throws Exception {
        Path alice = TestRepository.create(folder, "in.xml", "<Text>hello</Text>",
                "same.xml", "<Upper>HELLO</Upper>", "other.xml", "<Upper>HELLO!</Upper>");
        // Both runs turn in.xml into <Upper>HELLO</Upper>, which matches same.xml but not
        // other.xml. The second entry still reports State 1 and Result r2.xml, and that file holds
        // the output although Equal is false.
        List<Element> processes = test("upper.xsl", "in.xml", "same.xml", "r1.xml", "in.xml", "other.xml", "r2.xml");
        assertEquals(2, processes.size());
        assertEquals("true", processes.get(0).attributeValue("Equal"));
        assertEquals("false", processes.get(1).attributeValue("Equal"));
        assertEquals("1", processes.get(1).attributeValue("State"));
        assertEquals("r2.xml", processes.get(1).attributeValue("Result"));
        assertTrue(Files.readString(alice.resolve("r2.xml")).endsWith("<Upper>HELLO</Upper>"));
    }

    @Test
    void reportsAResultPathOutsideTheRepositoryAndRunsTheOtherFiles() throws Exception {
        TestRepository.create(folder, "in.xml", "<Text>hello</Text>");
        // ../../escaped.xml resolves from alice's folder to above the repository root, so it gets
        // an Error. The second entry still runs and writes alice/r.xml.
        List<Element> processes = test("upper.xsl", "in.xml", "", "../../escaped.xml", "in.xml", "", "r.xml");
        assertTrue(processes.get(0).attributeValue("Error").contains("Path is outside of the repository"));
        assertNull(processes.get(1).attributeValue("Error"));
        assertTrue(Files.exists(folder.resolve("alice/r.xml")));
    }

    @Test
    void comparesOutputThatIsNotXmlAsBytes() throws Exception {
        // The output of text.xsl is the input's text, "hello", which is not XML, so results are
        // compared as bytes. "hello" equals same.txt but not other.txt.
        TestRepository.create(folder, "text.xsl", TestRepository.TEXT_XSL, "in.xml", "<Text>hello</Text>",
                "same.txt", "hello", "other.txt", "hello!");
        List<Element> processes = test("text.xsl", "in.xml", "same.txt", "r1.txt", "in.xml", "other.txt", "r2.txt");
        assertEquals("true", processes.get(0).attributeValue("Equal"));
        assertEquals("false", processes.get(1).attributeValue("Equal"));
    }
}
