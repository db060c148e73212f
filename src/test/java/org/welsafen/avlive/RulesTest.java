/*
 * Each test starts rigs whose host configs, keys, licence or admin settings break one rule. It
 * then checks which clients the app accepts or refuses, and which errors it reports, by reading
 * the console host's output.
 */
package org.welsafen.avlive;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import vle.CallbackServer;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest
{
	@After
	public void close()
	{
		Rig.closeAll();
	}

	@Test
	public void hostConfigsAreValidatedAndLimitedByTheLicence()
		throws Exception
	{
		// This replaces Rig's vle.properties with a bad URL, no streams.dirroot and
		// security.play=maybe; the app must still start and must list all three problems.
		Rig r = new Rig( "configs" );
		r.write( "WEB-INF/hosts/vle.properties", "avhost.url=nonsense\nlocal.url=http://localhost\navhost.type=moodle\n"
			+ "security.play=maybe\nsecurity.record=false\nsecurity.ipaddress=false\nauth.type=randomkey\nsecurity.allowedIPs=\n" );
		r.write( "WEB-INF/hosts/sample.properties", "avhost.url=nonsense\n" );
		r.start();
		r.admin( "a1", "127.0.0.1", "secret" );
		r.run( "call a1 admin.getLicenceErrors" );
		r.has( "avhost.url specifies an invalid URL in host config vle.properties",
			"streams.dirroot is missing or blank in host config vle.properties",
			"security.play is not set to true or false in host config vle.properties" );
		// sample.properties holds only a bad URL, yet it raises no error, so that file is not
		// checked as a host config.
		assertFalse( r.out().contains( "sample.properties" ) );

		// A copy of the valid vle.properties makes two host configs, one more than the licence
		// allows.
		Rig two = new Rig( "twohosts" );
		two.write( "WEB-INF/hosts/second.properties", two.read( "WEB-INF/hosts/vle.properties" ) );
		two.start();
		two.admin( "a1", "127.0.0.1", "secret" );
		two.run( "call a1 admin.getLicenceErrors" );
		two.has( "Warning, your license only allows for 1 host configurations" );
	}

	@Test
	public void vleModuleVersionIsCheckedAtStartAndAgainAtConnect()
		throws Exception
	{
		Rig old = new Rig( "oldvle" );
		// The module version here is one below the 2012100901 that Rig writes, so connects fail
		// with hostConfigError.
		old.write( "keys.txt", "version 2012100900\nplay 127.0.0.1 okplay\n" );
		old.start();
		old.connect( "p1", 5002, "play", "play" );
		old.expect( "p1 <- hostConfigError()", "p1 rejected" );

		Rig down = new Rig( "vledown" );
		int port = down.vle.getAddress().getPort();
		// The VLE is stopped before start, so the start-time check cannot reach it. It comes back
		// on the same port before the connect, which must then pass because the check runs again.
		down.vle.stop( 0 );
		down.start();
		down.vle = CallbackServer.start( port, new File( down.dir, "keys.txt" ) );
		down.connect( "p1", 5002, "play", "play" );
		down.expect( "p1 connected" );
	}

	@Test
	public void vleAnswersAndLicenceLimitsDecideWhoConnects()
		throws Exception
	{
		Rig r = new Rig( "auth" ).start();
		r.connect( "x1", 5001, "nokey", "play" );
		r.connect( "t1", 5002, "stale", "play" );
		r.connect( "c1", 5003, "play", "avlivecapture" );
		r.connect( "r1", 5004, "rec", "avlivecapture" );
		r.connect( "r2", 5005, "rec", "avbroadcaster" );
		r.connect( "p1", 5006, "play", "play" );
		r.connect( "p2", 5007, "play", "avreciever" );
		r.connect( "p3", 5008, "play", "play" );
		r.connect( "p4", 5009, "play", "play" );
		r.expect( "x1 <- authError()", "x1 rejected", "t1 rejected", "c1 <- authError()", "c1 rejected", "r1 connected",
			"r2 <- limitError()", "r2 rejected", "p3 connected", "p4 <- limitError()", "p4 rejected" );
		assertFalse( r.out().contains( "t1 <- authError()" ) );
	}

	@Test
	public void ipSecurityTakesTheKeysAddressOrAnAllowedOne()
		throws Exception
	{
		Rig r = new Rig( "ip", "security.ipaddress=true", "security.allowedIPs=192.0.2.8,192.0.2.10" );
		r.write( "keys.txt", "version 2012100901\nfar 192.0.2.9 okplay\nproxied 192.0.2.10 okplay\n" );
		r.start();
		r.connect( "p1", 5002, "far", "play" );
		r.connect( "p2", 5003, "proxied", "play" );
		r.expect( "p1 <- authError()", "p1 rejected", "p2 connected" );
	}

	@Test
	public void adminConsoleNeedsItsSettingAddressAndPassword()
		throws Exception
	{
		Rig off = new Rig( "adminoff" );
		// admin.enable=false is the only line, so the console is refused before any address or
		// password check.
		off.write( "WEB-INF/admin.properties", "admin.enable=false\n" );
		off.start();
		off.admin( "a1", "127.0.0.1", "secret" );
		off.expect( "a1 <- adminDisabled()", "a1 rejected" );

		Rig r = new Rig( "adminrules" ).start();
		r.admin( "a2", "192.0.2.5", "secret" );
		r.admin( "a3", "127.0.0.1", "wrong" );
		r.connect( "p1", 5002, "play", "play" );
		// A play client may call admin methods, but it gets a refusal text as the result.
		r.run( "call p1 admin.getServerVersion" );
		r.expect( "a2 <- badIP()", "a2 rejected", "a3 <- passwordError()", "a3 rejected",
			"p1 result: You are not authorised to view this information" );
	}

	@Test
	public void versionCheckAnswersEachClientType()
		throws Exception
	{
		Rig r = new Rig( "version" ).start();
		r.connect( "p1", 5002, "play", "play" );
		r.run( "call p1 comms.versionCheck avlivecapture 1.0 1.09", "call p1 comms.versionCheck avbroadcaster 1.0 1.0",
			"call p1 comms.versionCheck avreciever 1.0 2.0", "call p1 comms.versionCheck avreciever 1.0 1.09",
			"call p1 comms.versionCheck play 1.0 1.09" );
		// expect counts whole equal lines, so the repeated results need the count form: two of the
		// five checks answer -1.0 and three answer 1.09.
		r.expect( "p1 result: -1.0", 2 );
		r.expect( "p1 result: 1.09", 3 );
	}

	@Test
	public void streamsNeedTheirAuthAndStayInTheCourseFolder()
		throws Exception
	{
		Rig r = new Rig( "streams" ).start();
		r.connect( "r1", 5003, "rec", "avlivecapture" );
		r.connect( "p1", 5002, "play", "play" );
		// The calls run in order, and each refusal is printed rather than thrown, except the path
		// check, which the host prints as "r1 error:".
		r.run( "publish r1 ../../escape", "publish r1 lecture", "play r1 lecture", "publish p1 talk" );
		r.expect( "r1 error: java.lang.IllegalArgumentException: Stream name resolves outside the course directory: ../../escape",
			"r1 may not play lecture", "p1 may not publish talk" );
		// streams/101/../../escape.flv would resolve to the rig's own folder, so the absence of
		// that file there shows nothing was written.
		assertFalse( new File( r.dir, "escape.flv" ).exists() );
	}
}
