package com.qualeria.readers.remote.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.qualeria.StandIn;
import com.qualeria.readers.RemoteMetricReader;
import com.qualeria.readers.RemoteMetricReaderContext;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class SignInTest {

	@Test
	void clientCredentialsSignInWithOAuth() throws Exception {
		RemoteMetricReaderContext context = StandIn.context(StandIn.config(), new ByteArrayOutputStream(), null);
		assertTrue(context.getAuth() instanceof OAuth);
		assertTrue(context.getAuth().connected());
	}

	@Test
	void usernameAndPasswordSignInWithBasicAuth() throws Exception {
		JsonObject config = StandIn.config();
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
		assertEquals("stale-token", auth.getAccessToken());

		new RemoteMetricReader(context).execute();
		assertNotEquals("stale-token", auth.getAccessToken());
		assertEquals(9, out.toString().split(System.lineSeparator()).length, out.toString());
	}

	@Test
	void refusedSignInFailsTheContext() throws Exception {
		JsonObject config = StandIn.config();
		config.addProperty("client_secret", "wrong");
		AuthConnectionError error = assertThrows(AuthConnectionError.class,
				() -> StandIn.context(config, new ByteArrayOutputStream(), null));
		assertEquals(401, error.getResponse().getStatusCode());
	}
}
