package org.welsafen.avlive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** One short test a job of shared/JOBS.md, driven through the Red5 stand-in host. */
public class JobsTest
{
	/**
	 * Stops the VLE server and the host of every Rig the test made, including ones it never
	 * started, so that the next test begins with none running.
	 */
	@After
	public void close()
	{
		Rig.closeAll();
	}

	@Test
	public void startsInDemoModeWithTheHostConfigAndLogsStartAndStop()
		throws Exception
	{
		// Rig writes no licence file, and start asserts that appStart returns true, so the app
		// must come up without one.
		Rig r = new Rig( "start" ).start();
		r.admin( "a1", "127.0.0.1", "secret" );
		r.run( "call a1 admin.getLicenceErrors" );
		r.expect( "a1 result: " );
		// stop calls appStop, which must have written its line to admin.log before the log is read
		// just below.
		r.host.stop();
		String log = r.read( "WEB-INF/log/admin.log" );
		assertTrue( log, log.contains( "avLive application start" ) && log.contains( "avLive application stop" ) );

		// The second rig replaces admin.properties with one whose log path lies in a folder that
		// does not exist; start must still return true and stop must not throw.
		Rig nolog = new Rig( "nolog" );
		nolog.write( "WEB-INF/admin.properties", "admin.log=" + new File( nolog.dir, "missing/admin.log" ) + "\n" );
		nolog.start().host.stop();
	}

	@Test
	public void licenceFileThatDoesNotDecryptRefusesClients()
		throws Exception
	{
		Rig r = new Rig( "licence" );
		// Undecodable bytes at the licence path must not stop appStart, because Rig.start asserts
		// it, but every client is then refused.
		r.write( "WEB-INF/data/avlive-licence.bin", "not a licence key" );
		r.start();
		r.connect( "p1", 5002, "play", "play" );
		r.admin( "a1", "127.0.0.1", "secret" );
		r.run( "call a1 admin.getLicenceErrors" );
		r.expect( "p1 <- licenceError()", "p1 rejected" );
		r.has( "license key invalid - app not loaded" );
	}

	@Test
	public void playClientWithAnOkplayKeyConnects()
		throws Exception
	{
		Rig r = new Rig( "play" ).start();
		r.connect( "p1", 5002, "play", "play" );
		r.expect( "p1 connected" );
	}

	@Test
	public void captureAndBroadcastClientsWithAnOkrecKeyConnect()
		throws Exception
	{
		Rig r = new Rig( "record" ).start();
		r.connect( "r1", 5003, "rec", "avlivecapture" );
		r.run( "disconnect r1" );
		r.connect( "b1", 5004, "rec", "avbroadcaster" );
		r.run( "disconnect b1" );
		r.expect( "r1 connected", "b1 connected", "b1 disconnected" );
		// The host prints "ID error: ..." whenever a command throws, so this checks that the
		// broadcaster's connect and disconnect ran cleanly.
		assertFalse( r.out(), r.out().contains( "b1 error" ) );
	}

	@Test
	public void connectionDataInTheUrlMakesAPlayClient()
		throws Exception
	{
		Rig r = new Rig( "url" ).start();
		r.run( "connect p1 127.0.0.1 5002 - rtmp://localhost/avLive?" + r.vleUrl.substring( 7 ) + "?" + Rig.tcAuth( "play" ) );
		r.admin( "a1", "127.0.0.1", "secret" );
		r.run( "call a1 admin.getPlaybackClients" );
		r.expect( "p1 connected", "a1 result: [127.0.0.1:5002]" );
	}

	@Test
	public void adminConsoleConnectsWithItsPassword()
		throws Exception
	{
		Rig r = new Rig( "admin" ).start();
		r.admin( "a1", "127.0.0.1", "secret" );
		r.expect( "a1 connected" );
	}

	@Test
	public void adminServiceShowsTheLicenceAndTheClientsAndDisconnectsThem()
		throws Exception
	{
		Rig r = new Rig( "adminservice" ).start();
		r.connect( "p1", 5002, "play", "play" );
		r.connect( "r1", 5003, "rec", "avlivecapture" );
		r.admin( "a1", "127.0.0.1", "secret" );
		r.run( "call a1 admin.getLicenceData", "call a1 admin.getPlaybackClients", "call a1 admin.getRecordingClients",
			"call a1 admin.disconnectPlayClient 127.0.0.1:5002", "call a1 admin.disconnectRecordClient 127.0.0.1:5003" );
		// These are the limits the app reports with no licence file; the later tests rely on 1
		// recording and 3 playback streams.
		r.expect( "a1 result: Issued to : Demo User", "Total VLE hosts allowed : 1", "Maximum simultaneous recording streams : 1",
			"Maximum simultaneous playback streams : 3", "Maximum recording time : 5 minutes", "a1 result: [127.0.0.1:5002]",
			"a1 result: [127.0.0.1:5003]", "p1 disconnected", "r1 <- adminDisconnect()" );
	}

	@Test
	public void commentsReachTheBroadcasterAndViewersAndBroadcastStopRenames()
		throws Exception
	{
		Rig r = new Rig( "comms" ).start();
		r.connect( "r1", 5003, "rec", "avlivecapture" );
		r.connect( "p1", 5002, "play", "play" );
		// The comment "7 hello lecture" must reach both the publisher r1 and the viewer p1. After
		// the unpublish, the play client p1 calls prepareToBroadcast and broadcastStop, and one of
		// them answers false; the file is not renamed.
		r.run( "publish r1 lecture", "play p1 lecture", "call p1 comms.sendComment 7 hello lecture", "unpublish r1",
			"call p1 comms.prepareToBroadcast lecture", "call p1 comms.broadcastStop lecture" );
		r.expect( "r1 <- addComment(7, hello)", "p1 <- addComment(7, hello)", "p1 result: false" );
		assertTrue( new File( r.dir, "streams/101/lecture.flv" ).exists() );
		r.run( "call r1 comms.broadcastStop lecture" );
		// Only the recording client's broadcastStop renames lecture.flv to lecture_1.flv, leaving
		// no lecture.flv.
		assertTrue( new File( r.dir, "streams/101/lecture_1.flv" ).exists() );
		assertFalse( new File( r.dir, "streams/101/lecture.flv" ).exists() );
	}

	@Test
	public void secondCaptureOfANameGetsACounter()
		throws Exception
	{
		Rig r = new Rig( "names" ).start();
		r.connect( "r1", 5003, "rec", "avlivecapture" );
		// The second publish of "lecture" finds lecture.flv taken, so the client is told the new
		// name, and the recording goes to lecture_1.flv.
		r.run( "publish r1 lecture", "unpublish r1", "publish r1 lecture" );
		r.expect( "r1 <- fileNameChange(lecture_1)" );
		assertTrue( new File( r.dir, "streams/101/lecture_1.flv" ).exists() );
	}

	@Test
	public void swfSecurityLetsOnlyTheKnownSwfsPublishAndPlay()
		throws Exception
	{
		// The extra settings replace the false defaults that Rig writes, turning on the swf check
		// for both recording and playback.
		Rig r = new Rig( "swf", "security.record=true", "security.play=true" ).start();
		r.connect( "r1", 5003, "rec", "avlivecapture", "http://localhost/avLive/livecapture.swf" );
		r.run( "publish r1 lecture", "disconnect r1" );
		r.connect( "r2", 5004, "rec", "avlivecapture", "http://localhost/other.swf" );
		r.connect( "p1", 5005, "play", "play", "http://localhost/avLive/avreceive.swf" );
		r.connect( "p2", 5006, "play", "play", "http://localhost/other.swf" );
		r.run( "publish r2 lecture", "play p1 lecture", "play p2 lecture" );
		r.expect( "r2 may not publish lecture", "p1 playing lecture", "p2 may not play lecture" );
		r.has( "r1 publishing " );
	}

	@Test
	public void broadcasterHearsItsViewersCountAsTheyComeStopAndLeave()
		throws Exception
	{
		Rig r = new Rig( "count" ).start();
		r.connect( "r1", 5003, "rec", "avlivecapture" );
		r.connect( "p1", 5002, "play", "play" );
		r.run( "publish r1 lecture" );
		r.expect( "r1 <- updateClientCount(0)" );
		r.run( "play p1 lecture" );
		r.expect( "r1 <- updateClientCount(1)" );
		r.connect( "p2", 5004, "play", "play" );
		r.run( "play p2 lecture" );
		r.expect( "r1 <- updateClientCount(2)" );
		r.run( "stop p1" );
		// updateClientCount(1) was already printed once when p1 began playing, so the second copy
		// shows that the count fell after p1 stopped. The same holds for 0 when p2 disconnects.
		r.expect( "r1 <- updateClientCount(1)", 2 );
		r.run( "disconnect p2" );
		r.expect( "r1 <- updateClientCount(0)", 2 );
	}

	@Test
	public void recordingsListHoldsTheCourseRecordings()
		throws Exception
	{
		Rig r = new Rig( "list" ).start();
		r.connect( "r1", 5003, "rec", "avlivecapture" );
		r.run( "publish r1 lecture", "unpublish r1", "call r1 avService.getListOfAvailableFLVs" );
		// The filename generator puts course 101, taken from the auth, under streams.dirroot and
		// prints the absolute path.
		r.expect( "r1 publishing " + new File( r.dir, "streams/101/lecture.flv" ) );
		// (?s) lets .* cross line ends. The result is a map keyed by file name, each value holding
		// the file's size.
		assertTrue( r.out(), r.out().matches( "(?s).*r1 result: \\{lecture.flv=\\{.*size=13.*" ) );
	}
}
