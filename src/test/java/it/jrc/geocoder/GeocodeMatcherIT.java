/*
 * Calls the deployed web application over HTTP and checks its answers, the files it leaves on disk
 * and its log. http sends a GET, or a form POST when a form is given, and stores the response code
 * in the status field for the test to assert. queued and await watch the queue and job folders,
 * because jobs finish after the request returns. Test methods run in name order, so w9, which
 * reloads the application, runs after all the others.
 */
package it.jrc.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The web service's jobs W1-W9 over HTTP against the war that Cargo runs in Tomcat on localhost:8080
 * around the integration tests (pom.xml). W9 runs last: it reloads the application.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GeocodeMatcherIT {

	/**
	 * Paths inside the running server's configuration: jobs holds the submitted job files, and
	 * Qs/geocoded under the ROOT webapp receives the queued messages.
	 */
	private static final File CONF = new File("target/cargo/configurations/tomcat9x"), JOBS = new File(CONF, "jobs"),
			QUEUE = new File(CONF, "webapps/ROOT/Qs/geocoded");
	private static final String FEED = "<rss version=\"2.0\" xmlns:emm=\"http://emm.jrc.it\"><channel><title>t</title><item><guid>g</guid>"
			+ "<pubDate>Mon, 06 Jan 2014 09:00:00 +0100</pubDate><title>Floods in Paris</title><description>d</description>"
			+ "<emm:text>Storm over London</emm:text></item></channel></rss>";
	/**
	 * Only the start of each georss element is matched, leaving its other attributes free. The
	 * London prefix carries no id, so any London entry matches it.
	 */
	private static final String PARIS = "<emm:georss name=\"Paris:Ville de Paris:Île-de-France:France\" iso=\"FR\" id=\"16843266\"";
	private static final String LONDON = "<emm:georss name=\"London:Greater London:England:United Kingdom\" iso=\"GB\"";

	private int status;

	/** GET when no form is given, else POST of the form's name, value pairs; returns the body. */
	private String http(String path, String... form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/" + path).openConnection();
		if (path.startsWith("manager"))
			c.setRequestProperty("Authorization", "Basic YWRtaW46"); // admin, no password: Cargo's manager user
		if (form.length > 0) {
			StringBuilder sb = new StringBuilder();
			// form holds name, value pairs, so its length must be even. Only the values are
			// URL-encoded; the names are sent as given.
			for (int i = 0; i < form.length; i += 2)
				sb.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(sb.toString().getBytes("UTF-8"));
			out.close();
		}
		status = c.getResponseCode();
		// For error codes the body comes from the error stream, which may be null, and then an
		// empty body is returned.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : ChildJvm.read(in);
	}

	private static Set<String> queued() {
		return new HashSet<String>(Arrays.asList(QUEUE.list()));
	}

	private static void await(File f, boolean exists) throws InterruptedException {
		// Polls at most 100 times, 100 ms apart, about ten seconds. It returns quietly on timeout,
		// so the caller's assertions report the failure.
		for (int i = 0; i < 100 && f.exists() != exists; i++)
			Thread.sleep(100);
	}

	@Test
	public void w1FeedComesBackWithThePlacesOfItsItemsAndOfTheirTextInTextMode() throws Exception {
		String body = http("GeocodeMatcher", "xml", FEED);
		assertEquals(200, status);
		// Without txt only the title's Paris is found. With txt=1 the emm:text content adds
		// London.
		assertTrue(body, body.contains("<item>") && body.contains(PARIS) && !body.contains(LONDON));
		body = http("GeocodeMatcher", "xml", FEED, "txt", "1");
		assertTrue(body, body.contains(PARIS) && body.contains(LONDON));
	}

	@Test
	public void w2StoryPutsItsPlacesOnTheChannel() throws Exception {
		String body = http("GeocodeMatcher", "xml", FEED, "story", "1");
		// In story mode the places appear on the channel before the first item, and the item keeps
		// its own copy after it.
		assertTrue(body, body.indexOf(PARIS) >= 0 && body.indexOf(PARIS) < body.indexOf("<item>"));
		assertTrue(body, body.lastIndexOf(PARIS) > body.indexOf("<item>"));
	}

	@Test
	public void w3JobIsGeocodedSentToTheQueueAndItsFileGoes_AFeedThatDoesNotParseFailsUnsent() throws Exception {
		String id = "job-" + System.nanoTime();
		Set<String> before = queued();
		// Posting with an id queues a job. The test waits for the job file to disappear and
		// expects exactly one new message in the queue, holding the geocoded Paris.
		http("GeocodeMatcher", "id", id, "xml", FEED);
		assertEquals(200, status);
		await(new File(JOBS, id), false);
		Set<String> sent = queued();
		sent.removeAll(before);
		assertEquals(1, sent.size());
		String msg = new String(Files.readAllBytes(new File(QUEUE, sent.iterator().next()).toPath()), "UTF-8");
		assertTrue(msg, msg.contains(PARIS));

		id = "bad-" + System.nanoTime();
		before = queued();
		// A feed that does not parse leaves a .failed file for the job, no job file and no new
		// queue message.
		http("GeocodeMatcher", "id", id, "xml", "<rss><channel>");
		await(new File(JOBS, id + ".failed"), true);
		assertTrue(new File(JOBS, id + ".failed").exists());
		assertFalse(new File(JOBS, id).exists());
		assertEquals(before, queued());
	}

	@Test
	public void w4RequestWithoutXmlOrWithAnIdOutsideTheJobFolderIs400() throws Exception {
		http("GeocodeMatcher", "story", "1");
		assertEquals(400, status);
		// An id that climbs out of the job folder is refused, and no file appears beside that
		// folder.
		http("GeocodeMatcher", "id", "../w4", "xml", FEED);
		assertEquals(400, status);
		assertFalse(new File(CONF, "w4").exists());
	}

	@Test
	public void w5InfoPageShowsTheVersionAndBuildDate() throws Exception {
		String body = http("GeocodeMatcher");
		assertTrue(body, status == 200 && body.contains("<tr><td>Version</td><td>3.0.6</td></tr>")
				&& body.matches("(?s).*<tr><td>Build date</td><td>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ</td></tr>.*"));
	}

	@Test
	public void w6ReinitMatcherSaysSo() throws Exception {
		assertEquals("Setting the matchword as NOT initilized... please stop all the instances",
				http("GeocodeMatcher?action=reinitmatcher"));
	}

	@Test
	public void w7DummyAnswers200() throws Exception {
		http("Dummy");
		assertEquals(200, status);
		http("Dummy", "a", "b");
		assertEquals(200, status);
	}

	@Test
	public void w8DebugDbShowsTheCountriesOfTheLanguage() throws Exception {
		String body = http("DebugDB?lang=en");
		assertTrue(body, body.contains("Country entries for language en")
				&& body.contains("<tr><td>4</td><td style=\"background-color : #82FA58\">[United Kingdom (4 class -1)<br/>Britain (4 class -1)]</td>"));
	}

	@Test
	public void w9StoppingTheApplicationStopsSchedulerDispatcherAndWorkers() throws Exception {
		File log = new File("target/cargo/tomcat.log");
		long from = log.length();
		assertTrue(http("manager/text/reload?path=/").startsWith("OK"));
		String out = "";
		// Reading starts at the log length taken before the reload, so only lines written after it
		// are searched. The loop stops once the restarted matcher logs its init, or after about
		// five seconds.
		for (int i = 0; i < 50 && !out.contains("GeoMatcher Init succesful"); i++, Thread.sleep(100)) {
			RandomAccessFile f = new RandomAccessFile(log, "r");
			byte[] b = new byte[(int) (f.length() - from)];
			f.seek(from);
			f.readFully(b);
			f.close();
			out = new String(b, "UTF-8");
		}
		assertTrue(out, out.contains("scheduler stopped") && out.contains("dispatcher stopped")
				&& out.contains("stopping GeocodeMatcher:rss:3") && out.contains("GeoMatcher stopped"));
		assertFalse(out, out.contains("failed to stop it"));
	}
}
