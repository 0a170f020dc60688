/*
 * Tests the process starter adapter, which runs a named process for the user given as a parameter.
 * Each test runs it on a small Text document, with the caller's user and the User and Process
 * parameters. It then checks the output, the status and the engine context the calling thread is
 * left with. The repository holds only the example's upper.xsl, and its path property is cleared
 * after each test.
 */
package de.lanritro.integration.adapter.processstarter;

import static de.lanritro.integration.adapter.TestRepository.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.TestRepository;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;

import java.nio.file.Path;
import java.util.UUID;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessStarterTest {
    private static final String INPUT = "<Text>hello</Text>";
    private final Status status = new Status();

    @BeforeEach
    void createRepository(@TempDir Path folder) throws Exception {
        TestRepository.create(folder);
    }

    @AfterEach
    void dropRepository() {
        System.clearProperty(TestRepository.PROPERTY);
    }

    @Test
    void runsTheProcessSynchronouslyOnAThreadOfItsOwn() throws Exception {
        // Bob starts alice's process. The root text HELLO and status 1 show that alice's upper.xsl
        // ran.
        String output = run("bob", ProcessStarter.class, INPUT, status, "User=alice", "Process=upper.xsl");
        assertEquals("HELLO", DocumentHelper.parseText(output).getRootElement().getText());
        assertEquals(1, status.getStatus());
        // the child set its context on its own thread, not on this one
        assertEquals("bob", ProcessContext.getEngineContext().getUserId());
    }

    @Test
    void restoresTheCallersContextAfterTheChildRanOnItsThread() throws Exception {
        // forceNewThread=false runs the child on the calling thread, where it sets the context to
        // alice. The bob assertion checks that the caller's context is put back.
        String output = run("bob", ProcessStarter.class, INPUT, status, "User=alice", "Process=upper.xsl",
                "forceNewThread=false");
        assertTrue(output.endsWith("<Upper>HELLO</Upper>"), output);
        assertEquals("bob", ProcessContext.getEngineContext().getUserId());
    }

    @Test
    void mapsAProcessOutOfServiceToMinus949() throws Exception {
        // uper.xsl does not exist in alice's folder. The adapter answers with a text message as
        // its output and status -949.
        String output = run("alice", ProcessStarter.class, INPUT, status, "User=alice", "Process=uper.xsl");
        assertEquals("uper.xsl is out of services", output);
        assertEquals(-949, status.getStatus());
    }

    @Test
    void returnsTheIdOfAnAsynchronousProcessAndLeavesTheStatus() throws Exception {
        // With synchron=false the output root holds the started process's ID. UUID.fromString
        // throws if that text is not a UUID, and the status keeps its initial 1.
        String output = run("alice", ProcessStarter.class, INPUT, status, "User=alice", "Process=upper.xsl",
                "synchron=false");
        UUID.fromString(DocumentHelper.parseText(output).getRootElement().getText());
        assertEquals(1, status.getStatus());
    }

    @Test
    void returnsTheServersErrorAsTheDocument() throws Exception {
        // Without the repository path the server call throws a RemoteException. Its toString,
        // which begins with the class name, becomes the output, and the status is set to -1.
        System.clearProperty(TestRepository.PROPERTY);
        String output = run("alice", ProcessStarter.class, INPUT, status, "User=alice", "Process=upper.xsl");
        assertTrue(output.startsWith("java.rmi.RemoteException"), output);
        assertEquals(-1, status.getStatus());
    }
}
