package app.Ebook.Parliament;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.Ebook.Parliament.ServerConnection.Https;
import app.Ebook.Parliament.constants.Var;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.LibraryServer;

/** Starts the catalogue server's replacement once and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static LibraryServer server;
	/** The controller of the MainActivity that startMain built last. */
	static ActivityController<MainActivity> controller;

	@Before
	public void pointAtServer() throws Exception {
		if (server == null)
			server = LibraryServer.start(0, new File("stubs/catalogue.json"));
		serverUp();
		Var.BACKWARD_STACK.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.ACCESS_COARSE_LOCATION,
				android.Manifest.permission.ACCESS_FINE_LOCATION);
		Https.nameValuePairs.clear();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void storeUser(String username, String email, String group) {
		new PreferenceClass(app()).setPrefsAll(username, "secret", email, group);
	}

	static MainActivity startMain(Intent intent) {
		ActivityController<MainActivity> c = intent == null ? Robolectric.buildActivity(MainActivity.class)
				: Robolectric.buildActivity(MainActivity.class, intent);
		controller = c;
		MainActivity main = c.setup().get();
		idle();
		return main;
	}

	/** The page showing in MainActivity's frame. */
	static Fragment page(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main thread until the condition holds, while background tasks and the server work. */
	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until the AsyncTasks started so far have run and their results reached the main thread. */
	static void afterTasks() {
		AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute();
		waitUntil("the tasks", () -> marker.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Points the app at the server's replacement. */
	static void serverUp() {
		System.setProperty(Https.SERVER_PROPERTY, server.baseUrl());
	}

	/** Points the app at a path of the server where every request is answered "not found". */
	static void serverDown() {
		System.setProperty(Https.SERVER_PROPERTY, server.baseUrl() + "down/");
	}

	/**
	 * A server on this machine that takes each request, sends the given start of an answer,
	 * waits, then drops the connection; its base address.
	 */
	static String droppingServer(String start, long waitMillis) throws IOException {
		ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket s = socket.accept()) {
					s.setSoLinger(true, 0);
					s.getInputStream().read(new byte[8192]);
					s.getOutputStream().write(start.getBytes("UTF-8"));
					s.getOutputStream().flush();
					Thread.sleep(waitMillis);
				} catch (Exception e) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort() + "/";
	}

	/** The texts of all TextViews under a view, in layout order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}
}
