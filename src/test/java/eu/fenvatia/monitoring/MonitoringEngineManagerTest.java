package eu.fenvatia.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.fenvatia.monitoring.impl.core.MonitoringEngineManager;
import eu.fenvatia.monitoring.impl.filesystem.FileSystemTrigger;
import eu.fenvatia.monitoring.impl.mail.MailAlert;
import eu.fenvatia.monitoring.impl.web.ServletContainerSource;
import eu.fenvatia.monitoring.schema.Configuration;
import eu.fenvatia.monitoring.schema.EscalationLevel;
import eu.fenvatia.monitoring.schema.Sensor;
import eu.fenvatia.monitoring.schema.SensorGroup;
import eu.fenvatia.serialization.xml.XMLSerializer;
import eu.fenvatia.serialization.xml.XMLTypeMappingList;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class MonitoringEngineManagerTest {

	/**
	 * The alert is read from a monitoringconfig element as ELOFtpConfig reads it, the sensor is built
	 * as ELOFtpMonitoring builds it; an .err file in the watched dir must bring exactly one mail
	 * (the reminder interval is not reached).
	 */
	@Test
	public void errorFileSendsOneMail() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		smtp.start();
		File dir = Files.createTempDirectory("montest").toFile();
		MonitoringEngineManager engine = null;
		try {
			Files.write(new File(dir, "scan1.err").toPath(), "failed".getBytes(StandardCharsets.UTF_8));

			String xml = "<monitoringconfig><alerts><MailAlert>"
					+ "<host>127.0.0.1</host><port>" + smtp.getSmtp().getPort() + "</port>"
					+ "<from>ftp4elo@localhost</from><to>admin@localhost</to>"
					+ "</MailAlert></alerts></monitoringconfig>";
			Element el = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			XMLTypeMappingList tml = new XMLTypeMappingList();
			tml.addMapping("MailAlert", MailAlert.class);
			tml.addMapping("ServletContainerSource", ServletContainerSource.class);
			Configuration config = (Configuration) XMLSerializer.deserialize(el, Configuration.class, tml);

			SensorGroup group = new SensorGroup();
			group.getAlerts().addAll(config.getAlerts());
			Sensor sensor = new Sensor();
			sensor.setName("ImportDir-test");
			sensor.setInterval(1);
			sensor.setReminderInterval(3600);
			FileSystemTrigger trigger = new FileSystemTrigger();
			trigger.setFilePath(dir);
			trigger.setExtensions("*.err|*.errmissing");
			trigger.setEscalationLevel(EscalationLevel.Error);
			sensor.getTriggers().add(trigger);
			group.getSensors().add(sensor);
			config.getSensorGroups().add(group);

			engine = new MonitoringEngineManager(config);
			engine.start();

			assertTrue("no alert mail", smtp.waitForIncomingEmail(10000, 1));
			MimeMessage msg = smtp.getReceivedMessages()[0];
			assertEquals("admin@localhost", msg.getAllRecipients()[0].toString());
			assertTrue(msg.getSubject(), msg.getSubject().contains("Error"));
			assertTrue(GreenMailUtil.getBody(msg).contains("scan1.err"));
			// further checks of the still raised sensor send nothing before the reminder interval
			Thread.sleep(2500);
			assertEquals(1, smtp.getReceivedMessages().length);
		} finally {
			if (engine != null) {
				engine.stop();
			}
			smtp.stop();
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}
}
