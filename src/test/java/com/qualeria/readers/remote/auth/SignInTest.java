/*
 * Checks how the context chooses and connects its bearer auth: OAuth when a client secret is
 * configured, BasicAuth for username and password. It also checks that a given token is reused
 * until it is refused, then replaced once. The last tests call connect directly with IRemoteCaller
 * lambdas in place of a server. They show that a failed sign-in releases the lock, and that
 * another thread waiting on that sign-in gets the error instead of blocking.
 */
package com.qualeria.readers.remote.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.qualeria.StandIn;
import com.qualeria.readers.RemoteMetricReader;
import com.qualeria.readers.RemoteMetricReaderContext;
import com.qualeria.readers.remote.IRemoteCaller;
import com.qualeria.readers.remote.JsonResponse;
import com.qualeria.readers.remote.ResponseStatus;
import com.qualeria.readers.remote.RetryStrategy;
import com.qualeria.readers.remote.http.HttpCaller;
import com.qualeria.readers.remote.http.HttpRequest;
import com.qualeria.readers.remote.http.HttpRequestType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class SignInTest {

	@Test
	void clientCredentialsSignInWithOAuth() throws Exception {
		RemoteMetricReaderContext context = StandIn.context(StandIn.config(), new ByteArrayOutputStream(), null);
		// The example config carries a client secret, so building the context signs in with the
		// client credentials grant.
		assertTrue(context.getAuth() instanceof OAuth);
		assertTrue(context.getAuth().connected());
	}

	@Test
	void usernameAndPasswordSignInWithBasicAuth() throws Exception {
		JsonObject config = StandIn.config();
		// Without client_secret, the username and password select BasicAuth.
		config.remove("client_secret");
		config.addProperty("username", "example-user");
		config.addProperty("password", "example-password");
		RemoteMetricReaderContext context = StandIn.context(config, new ByteArrayOutputStream(), null);
		assertTrue(context.getAuth() instanceof BasicAuth);
		assertTrue(context.getAuth().connected());
	}

	@Test
	void givenTokenIsReusedAndARefusedOneReconnectsOnce() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RemoteMetricReaderContext context = StandIn.context(StandIn.config(), out, "stale-token");
		BearerAuth auth = (BearerAuth) context.getAuth();
		// The token passed to the context is used as it is, with no sign-in until a request is
		// refused.
		assertEquals("stale-token", auth.getAccessToken());

		new RemoteMetricReader(context).execute();
		// The first refused request replaced the token, and the run still printed all nine lines
		// of the example.
		assertNotEquals("stale-token", auth.getAccessToken());
		assertEquals(9, out.toString().split(System.lineSeparator()).length, out.toString());
	}

	@Test
	void refusedSignInFailsTheContext() throws Exception {
		JsonObject config = StandIn.config();
		// A wrong secret gets 401 from the sign-in endpoint, and building the context fails with
		// that response attached.
		config.addProperty("client_secret", "wrong");
		AuthConnectionError error = assertThrows(AuthConnectionError.class,
				() -> StandIn.context(config, new ByteArrayOutputStream(), null));
		assertEquals(401, error.getResponse().getStatusCode());
	}

	@Test
	void anAnswerWithoutATokenLeavesTheLockFree() throws Exception {
		BearerAuth auth = new OAuth("http://localhost/token", "id", "secret", new RetryStrategy());
		// Answers OK with an empty object, so there is no token to read and connect fails with a
		// NullPointerException.
		IRemoteCaller noToken = request -> new JsonResponse(new ByteArrayInputStream("{}".getBytes()), ResponseStatus.OK, 200);
		assertThrows(NullPointerException.class, () -> auth.connect(noToken));
		// another thread must get the lock, not wait for it forever
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(NullPointerException.class, () -> auth.connect(noToken)));
	}

	@Test
	void aThreadWaitingOnAFailedSignInGetsAnAuthError() throws Exception {
		BearerAuth auth = new OAuth("http://localhost/token", "id", "secret", new RetryStrategy());
		HttpRequest request = new HttpRequest(HttpRequestType.GET, "http://localhost/data", null, null, null, new RetryStrategy());
		Thread waiter = Thread.currentThread();
		CountDownLatch fetching = new CountDownLatch(1);
		IRemoteCaller refusing = call -> {
			fetching.countDown();
			// Waits until the main thread is parked waiting on this sign-in before answering 401,
			// so the refusal reaches a thread that is already waiting.
			while (waiter.getState() != Thread.State.WAITING) {
				Thread.sleep(10);
			}
			return new JsonResponse(new JsonObject(), ResponseStatus.NOT_CONNECTED, 401);
		};
		new Thread(() -> {
			try {
				auth.connect(refusing);
			} catch (AuthConnectionError refused) {
				// the fetching thread's own failure
			}
		}).start();
		// Spins until the sign-in thread has entered the caller. Only then does the main thread
		// ask for auth and end up waiting behind it.
		while (fetching.getCount() > 0) {
			Thread.onSpinWait();
		}
		assertThrows(AuthConnectionError.class, () -> auth.addAuthToRequest(new HttpCaller(), request));
	}
}
