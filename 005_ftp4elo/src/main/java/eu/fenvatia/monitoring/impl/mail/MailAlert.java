package eu.fenvatia.monitoring.impl.mail;

import eu.fenvatia.monitoring.schema.Alert;
import eu.fenvatia.monitoring.schema.EscalationLevel;
import eu.fenvatia.monitoring.schema.Sensor;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends an alert as a plain text mail through an SMTP server. Configured in the element "alerts"
 * of the monitoring configuration as {@code <MailAlert>} with the child elements host, port, from,
 * to (several addresses separated by "," or ";"), username and password (SMTP authentication when
 * a user name is given) and startTls.
 */
public class MailAlert extends Alert {
	/**
	 * The subject and body go out as UTF-8 throughout, so umlauts in captions, property values or
	 * details reach the recipient unchanged.
	 */
	private static final Logger logger = LoggerFactory.getLogger(MailAlert.class);

	/** connect and read timeout in milliseconds */
	private static final String TIMEOUT = "30000";

	private String m_host = "localhost";
	private int m_port = 25;
	private String m_from;
	private String m_to;
	private String m_username;
	private String m_password;
	private boolean m_startTls = false;

	public MailAlert() {
	}

	public String getHost() {
		return m_host;
	}

	public void setHost(String value) {
		m_host = value;
	}

	public int getPort() {
		return m_port;
	}

	public void setPort(int value) {
		m_port = value;
	}

	public String getFrom() {
		return m_from;
	}

	public void setFrom(String value) {
		m_from = value;
	}

	/**
	 * @return the recipients, separated by "," or ";"
	 */
	public String getTo() {
		return m_to;
	}

	public void setTo(String value) {
		m_to = value;
	}

	public String getUsername() {
		return m_username;
	}

	public void setUsername(String value) {
		m_username = value;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String value) {
		m_password = value;
	}

	/**
	 * @return TRUE to switch the connection to TLS with STARTTLS (required then)
	 */
	public boolean isStartTls() {
		return m_startTls;
	}

	public void setStartTls(boolean value) {
		m_startTls = value;
	}

	@Override
	public void send(Sensor sensor, EscalationLevel level, String details, boolean reminder) throws Exception {
		// A blank "to" fails the send before any session is built, instead of the SMTP server
		// rejecting a mail with no recipient.
		if (m_to == null || m_to.trim().length() == 0) {
			throw new Exception("MailAlert: no recipient (to) configured");
		}
		// A non-empty user name alone switches authentication on; the password is passed as it is,
		// even when null.
		boolean auth = m_username != null && m_username.length() > 0;
		Properties props = new Properties();
		props.put("mail.smtp.host", m_host);
		props.put("mail.smtp.port", Integer.toString(m_port));
		props.put("mail.smtp.auth", Boolean.toString(auth));
		// The timeouts are put as strings because JavaMail reads them with Properties.getProperty,
		// which yields null for values that are not strings.
		props.put("mail.smtp.connectiontimeout", TIMEOUT);
		props.put("mail.smtp.timeout", TIMEOUT);
		props.put("mail.smtp.writetimeout", TIMEOUT);
		if (m_startTls) {
			props.put("mail.smtp.starttls.enable", "true");
			// With "required" set, the send fails if the server offers no STARTTLS, rather than
			// going on in plain text.
			props.put("mail.smtp.starttls.required", "true");
		}
		// A new session is built for every send, so changed settings take effect with the next
		// alert.
		Session session = Session.getInstance(props);

		String caption = sensor.getCaption() != null ? sensor.getCaption() : sensor.getName();
		MimeMessage msg = new MimeMessage(session);
		if (m_from != null && m_from.length() > 0) {
			msg.setFrom(new InternetAddress(m_from));
		} else {
			// Without a configured sender, JavaMail takes the local address it derives from the
			// session.
			msg.setFrom();
		}
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(m_to.replace(';', ','), false));
		// The level prints by its enum name, e.g. "Reminder: Monitoring Error: Disk space".
		msg.setSubject((reminder ? "Reminder: " : "") + "Monitoring " + level + ": " + caption, "UTF-8");
		msg.setSentDate(new Date());
		// The text goes in as a data source: setText would need the text/plain content handler of the
		// activation framework, which another mail library on the class path (with its own mailcap) may
		// replace by one of the wrong type.
		msg.setDataHandler(new DataHandler(new ByteArrayDataSource(buildText(sensor, level, details, reminder)
				.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8")));

		if (logger.isDebugEnabled()) {
			logger.debug("Sending alert mail for sensor " + sensor.getName() + " to " + m_to + " via " + m_host + ":"
					+ m_port);
		}
		if (auth) {
			Transport.send(msg, m_username, m_password);
		} else {
			Transport.send(msg);
		}
	}

	/**
	 * The body is the intro line, the name, the caption if set, the level, the extended properties
	 * and then the details.
	 */
	private static String buildText(Sensor sensor, EscalationLevel level, String details, boolean reminder) {
		StringBuilder sb = new StringBuilder();
		sb.append(reminder ? "The monitoring state still holds.\n\n" : "The monitoring raised an alert.\n\n");
		sb.append("Sensor: ").append(sensor.getName()).append('\n');
		if (sensor.getCaption() != null) {
			sb.append("Caption: ").append(sensor.getCaption()).append('\n');
		}
		sb.append("Level: ").append(level).append('\n');
		// The extended properties keep the configured order, since Sensor stores them in a
		// LinkedHashMap.
		for (Map.Entry<String, String> e : sensor.getExtendedProperties().entrySet()) {
			sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
		}
		sb.append('\n').append(details).append('\n');
		return sb.toString();
	}
}
