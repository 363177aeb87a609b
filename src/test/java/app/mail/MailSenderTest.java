package app.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.mail.MessagingException;

import org.junit.jupiter.api.Test;

public class MailSenderTest {

	@Test
	public void deliversWithoutAuthentication() throws Exception {
		// With a null user the sink offers no AUTH, so the send must go through unauthenticated.
		try (SmtpSink sink = new SmtpSink(null, null)) {
			MailSender.getInstance().send(new String[] { "a@example.test", "b@example.test" }, "Hello", "<b>hi</b>",
					"me@example.test", "", "", "127.0.0.1", "" + sink.getPort(), false, false, false);
			// Two recipients make one message with both RCPT addresses, in order.
			assertEquals(1, sink.mails.size());
			assertEquals("[a@example.test, b@example.test]", sink.mails.get(0).to.toString());
			assertTrue(sink.mails.get(0).data.contains("Subject: Hello"));
			assertTrue(sink.mails.get(0).data.contains("<b>hi</b>"));
		}
	}

	@Test
	public void authenticatesAndRefusesWrongPassword() throws Exception {
		try (SmtpSink sink = new SmtpSink("joe", "pw1")) {
			String port = "" + sink.getPort();
			MailSender.getInstance().send(new String[] { "a@example.test" }, "S", "text", "joe@example.test", "joe",
					"pw1", "127.0.0.1", port, false, true, false);
			assertEquals(1, sink.mails.size());
			// The sink records the user that authenticated for the message.
			assertEquals("joe", sink.mails.get(0).user);

			// A wrong password gets 535 from the sink, the send throws, and no second message is
			// stored.
			assertThrows(MessagingException.class, () -> MailSender.getInstance().send(new String[] { "a@example.test" },
					"S", "text", "joe@example.test", "joe", "wrong", "127.0.0.1", port, false, true, false));
			assertEquals(1, sink.mails.size());
		}
	}
}
