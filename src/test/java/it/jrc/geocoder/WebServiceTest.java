/*
 * Checks two rules outside a server. The first is a private path check of GeocodeMatcher, reached
 * through reflection over a temporary tree that holds a symbolic link. The second is Tester
 * copying the test feeds into every queue folder named in test/queues.xml; Tester runs as a
 * separate program in a working folder, and the test then reads the files it left there.
 */
package it.jrc.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import it.jrc.geocoder.test.Tester;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;

/** The web service's rules outside Tomcat (its jobs are in GeocodeMatcherIT) and Tester (C4), which feeds the queues. */
public class WebServiceTest {

	@Test
	public void jobIdMustNameAFileInsideTheJobFolder() throws Exception {
		// isInsideFolder is private and static, so it is looked up by its two String parameters
		// and invoked with a null target. setAccessible must come first, or invoke throws
		// IllegalAccessException.
		Method inside = GeocodeMatcher.class.getDeclaredMethod("isInsideFolder", String.class, String.class);
		inside.setAccessible(true);
		// Layout: root/jobs holds the folder "in" and the entry "link", which points at root/out,
		// a sibling of jobs. A path through the link therefore resolves outside jobs even though
		// its text stays inside.
		File root = Files.createTempDirectory("jobs").toFile(), jobs = new File(root, "jobs");
		new File(root, "out").mkdirs();
		new File(jobs, "in").mkdirs();
		Files.createSymbolicLink(new File(jobs, "link").toPath(), new File(root, "out").toPath());
		String base = jobs.getPath();
		assertTrue((Boolean) inside.invoke(null, base, "job-1"));
		// "in/../job-1" resolves back to jobs/job-1, so an id with dots is accepted when it ends
		// up inside the folder.
		assertTrue((Boolean) inside.invoke(null, base, "in/../job-1"));
		// Rejected ids: one going upward, the folder itself, a sibling whose name merely begins
		// with the job folder's name, and one leaving through the symbolic link.
		for (String id : new String[] { "../x", ".", "../jobs2/x", "link/x" })
			assertFalse(id, (Boolean) inside.invoke(null, base, id));
	}

	@Test
	public void testerSendsEachFeedOfTestRssesToEveryQueue() throws Exception {
		File dir = ChildJvm.workDir();
		ChildJvm.write(dir, "test/queues.xml", "<queues><queue name=\"qa\"/><queue name=\"qb\"/></queues>");
		String feed = "<rss version=\"2.0\"><channel><title>FeedA</title><item><guid>g</guid><title>Rome</title></item></channel></rss>";
		ChildJvm.write(dir, "test/rsses/a.xml", feed);
		// This feed has no channel title; the check below expects "notitle" in a sent file's name
		// or content.
		ChildJvm.write(dir, "test/rsses/n.xml", feed.replace("<title>FeedA</title>", ""));
		// The test expects these files to produce no message: a name containing '#', a name
		// starting with '.', a non-.xml name, and a file inside a folder named like a feed.
		for (String skipped : new String[] { "b#.xml", ".b.xml", "b.txt", "sub.xml/b.xml" })
			ChildJvm.write(dir, "test/rsses/" + skipped, feed.replace("FeedA", "Skipped"));
		ChildJvm run = ChildJvm.run(dir, Tester.class.getName());
		assertEquals(run.out, 0, run.exit);
		assertTrue(run.out, run.out.contains("Sending : ./test/rsses/a.xml  (FeedA)"));
		for (String q : new String[] { "qa", "qb" }) {
			File[] sent = new File(dir, "test/Qs/" + q).listFiles();
			// Exactly two messages per queue, one each for a.xml and n.xml; a skipped file being
			// sent would raise the count.
			assertEquals(2, sent.length);
			String both = "";
			for (File f : sent)
				both += f.getName() + new String(Files.readAllBytes(f.toPath()), "UTF-8");
			assertTrue(both, both.contains("notitle") && both.contains("<title>FeedA</title>") && both.contains("<guid>g</guid>"));
		}
	}
}
