/*
 * Tests the parallel process starter adapter. Before each test a repository for alice is written
 * holding upper.xsl, text.xsl, whose output is plain text, and copy.xsl, which copies its input.
 * Each test then runs the adapter on a Jobs document and checks the root's child elements, one per
 * job. JUnit's default per-method lifecycle gives each test a fresh Status. The repository path
 * property is cleared after every test.
 */
package de.lanritro.integration.adapter.parallelprocessstarter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.TestRepository;
import de.lanritro.integration.adapter.core.Status;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdapterTest {
    /**
     * Two jobs with ids 1 and 2. The tests expect one result per job, in this order, each carrying
     * its job's id.
     */
    private static final String JOBS = "<Jobs><Job id=\"1\">one</Job><Job id=\"2\">two</Job></Jobs>";
    private final Status status = new Status();

    @BeforeEach
    void createRepository(@TempDir Path folder) throws Exception {
        // Names and contents alternate in the arguments. text.xsl and copy.xsl are added beside
        // the example's upper.xsl.
        TestRepository.create(folder, "text.xsl", TestRepository.TEXT_XSL, "copy.xsl",
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                        + "<xsl:template match=\"/\"><xsl:copy-of select=\"/\"/></xsl:template></xsl:stylesheet>");
    }

    @AfterEach
    void dropRepository() {
        // Without this, the path of the deleted temporary folder would stay set as a system
        // property for later tests in the same JVM.
        System.clearProperty(TestRepository.PROPERTY);
    }

    /**
     * Each test expects the output to be an XML document whose root has one element per job. The
     * root's own name is not checked.
     */
    private List<Element> run(String input, String... parameters) throws Exception {
        String output = TestRepository.run("alice", Adapter.class, input, status, parameters);
        return DocumentHelper.parseText(output).getRootElement().elements();
    }

    /**
     * The MIME decoder ignores line breaks in the encoded text, so wrapped Base64 still decodes.
     */
    private static String decode(Element result) {
        return new String(Base64.getMimeDecoder().decode(result.getText()), StandardCharsets.UTF_8);
    }

    @Test
    void runsAProcessForEveryJobAndKeepsTheirOrderAndAttributes() throws Exception {
        // Each job gets a Result with its id, childProcessStatus 1 for a successful child run, and
        // content-type text/xml.
        List<Element> results = run(JOBS, "X4ProcessUrl=x4db://alice/upper.xsl");
        assertEquals(2, results.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("Result", results.get(i).getName());
            assertEquals(String.valueOf(i + 1), results.get(i).attributeValue("id"));
            assertEquals("1", results.get(i).attributeValue("childProcessStatus"));
            assertEquals("text/xml", results.get(i).attributeValue("content-type"));
        }
        // endsWith leaves room for whatever precedes the root element in the decoded output, such
        // as an XML declaration.
        assertTrue(decode(results.get(0)).endsWith("<Upper>ONE</Upper>"));
        assertTrue(decode(results.get(1)).endsWith("<Upper>TWO</Upper>"));
    }

    @Test
    void expandsXmlOutputAndFallsBackToBase64ForText() throws Exception {
        // With expandOutput=true the XML output of copy.xsl is placed in the Result element as
        // elements. The second job's copied Job (id 2, text two) is therefore a child of the
        // second Result.
        Element job = run(JOBS, "X4ProcessUrl=x4db://alice/copy.xsl", "expandOutput=true").get(1).element("Job");
        assertEquals("2", job.attributeValue("id"));
        assertEquals("two", job.getText());
        // The output of text.xsl, "two", is not XML, so even with expandOutput it stays Base64
        // text.
        Element text = run(JOBS, "X4ProcessUrl=x4db://alice/text.xsl", "expandOutput=true").get(1);
        assertEquals("two", decode(text));
    }

    @Test
    void decodesBase64JobsAsTheChildsInput() throws Exception {
        // With InputIsBase64=true the job's text is decoded and the child receives
        // <Text>abc</Text>. copy.xsl and expandOutput then bring it back as an element.
        String blob = Base64.getEncoder().encodeToString("<Text>abc</Text>".getBytes(StandardCharsets.UTF_8));
        Element result = run("<Jobs><Job>" + blob + "</Job></Jobs>", "X4ProcessUrl=x4db://alice/copy.xsl",
                "InputIsBase64=true", "expandOutput=true").get(0);
        assertEquals("abc", result.elementText("Text"));
    }

    @Test
    void findsAnXstoreProcessUnderTheUserOfThePoolThread() throws Exception {
        List<Element> results = run(JOBS, "X4ProcessUrl=xstore://upper.xsl", "MaxThreads=1");
        assertEquals("1", results.get(0).attributeValue("childProcessStatus"));
        assertEquals("1", results.get(1).attributeValue("childProcessStatus"));
    }

    @Test
    void reportsAnUnsupportedSchemeForEveryJob() throws Exception {
        // http is neither x4db nor xstore. Each job gets an Error element with its id, checked
        // here for the second job.
        List<Element> errors = run(JOBS, "X4ProcessUrl=http://localhost/upper.xsl");
        assertEquals("Error", errors.get(1).getName());
        assertEquals("2", errors.get(1).attributeValue("id"));
        assertTrue(errors.get(1).getText().contains("only x4db and xstore"));
    }

    @Test
    void answersAnEmptyInputWithEmptyResultsAndStatusZero() throws Exception {
        // A new Status starts at 1, so the 0 shows the adapter set the status itself when no job
        // ran.
        assertTrue(run("<Jobs/>", "X4ProcessUrl=x4db://alice/upper.xsl").isEmpty());
        assertEquals(0, status.getStatus());
    }
}
