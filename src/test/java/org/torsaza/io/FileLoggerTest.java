/*
 * Checks that FileLogger writes only while started: a line logged after stop is dropped, start
 * resumes writing, and after close even start writes nothing, so the file holds just "one" and
 * "two".
 */
package org.torsaza.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLoggerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesOnlyWhileStartedAndNeverAfterClose() throws Exception
    {
        File file = new File(tmp.getRoot(), "log");
        FileLogger logger = new FileLogger(file.getPath());
        // No start call comes before this first log, so the test expects a new logger to write
        // straight away.
        logger.log("one");
        logger.stop();
        logger.log("while stopped");
        logger.start();
        logger.log("two");
        logger.close();
        logger.start();
        logger.log("after close");

        assertEquals(Arrays.asList("one", "two"), Files.readAllLines(file.toPath()));
    }
}
