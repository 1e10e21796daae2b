package com.talronia.textenApp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import middleware.ChatServer;
import middleware.MiddlewareServer;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Starts the middleware and chat server stand-ins once for the whole test run, and helps a test act as a user
public class TestServers {

	static final double[] SAMPLE_PLACE = {49.4600, 1.1000};
	static final double[] LIBRARY = {49.4612, 1.1000};
	static final double[] OUTSIDE = {49.455879, 1.096186};

	private static MiddlewareServer middleware;
	// what escaped a thread of the app: on a phone, each of these crashes the app
	static final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();

	static synchronized MiddlewareServer start() throws Exception {
		if (middleware == null) {
			middleware = new MiddlewareServer();
			middleware.start(new URL(System.getProperty("texten.middleware")).getPort());
			new ChatServer().start(ChatServer.PORT);
			Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
		}
		return middleware;
	}

	// a new user on the server, signed in on this device
	static MiddlewareServer.User signUp(String pseudo) throws Exception {
		MiddlewareServer.User user;
		synchronized (start()) {
			user = middleware.addUser(pseudo, pseudo.toLowerCase() + "@example.com");
		}
		locationManager();
		FileOutputStream fos = RuntimeEnvironment.getApplication().openFileOutput("configUser.xml", Context.MODE_PRIVATE);
		fos.write(String.valueOf(user.id).getBytes());
		fos.close();
		return user;
	}

	// runs the main looper until the condition holds: the app's AsyncTasks and sockets work on real threads
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// a phone with both its location providers on; Robolectric starts with the network one off
	static LocationManager locationManager() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return lm;
	}

	static void walkTo(double[] position) {
		walkTo(position, 10);
	}

	static void walkTo(double[] position, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(position[0]);
		location.setLongitude(position[1]);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(location);
	}

	static Intent extras(Class<?> activity, String... keysAndValues) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
		}
		return intent;
	}

	// the next activity the app starts, from any of its screens
	static Intent nextActivity() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// runs the action while the middleware can't be reached; no thread of the app may crash meanwhile
	static <T> T unreachable(Callable<T> action) throws Exception {
		String middleware = System.getProperty("texten.middleware");
		System.setProperty("texten.middleware", "http://127.0.0.1:1/middleware.php");
		crashes.clear();
		try {
			return action.call();
		} finally {
			System.setProperty("texten.middleware", middleware);
			Assert.assertEquals("[]", crashes.toString());
		}
	}

	// a position reaches the screen while the middleware can't be reached: the user stays where they are
	static void walkWhileUnreachable(double[] position) throws Exception {
		unreachable(() -> {
			walkTo(position);
			// the fix reaches the screen, which asks for the squares and hears nothing back
			waitFor(() -> true);
			noOtherActivity();
			return null;
		});
	}

	// the app starts no further activity
	static void noOtherActivity() throws Exception {
		Thread.sleep(500);
		waitFor(() -> true);
		Assert.assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
