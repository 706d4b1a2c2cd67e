package eu.fenvatia.ftp4elo.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;

import org.junit.Test;

public class TaskRunnerTest {

	private static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static TaskItemTrigger trigger(EnumSet<RunInterval> days, Integer start, Integer end, Integer repeat, RepeatUnit unit) {
		TaskItemTrigger t = new TaskItemTrigger();
		t.setRunInterval(days);
		t.setStartTime(start);
		t.setEndTime(end);
		t.setRepeatInterval(repeat);
		t.setRepeatUnit(unit);
		return t;
	}

	private static String due(TaskItemTrigger t, String now) throws Exception {
		Date d = TaskRunner.getLastDueTime(t, FMT.parse(now));
		return d == null ? null : FMT.format(d);
	}

	@Test
	public void triggerFallsDueInItsWindowEveryRepeat() throws Exception {
		// 2026-12-14 is a Monday; window 01:00 to 02:00 every 15 minutes
		TaskItemTrigger t = trigger(EnumSet.of(RunInterval.Daily), 60, 120, 15, RepeatUnit.Minutes);
		assertNull(due(t, "2026-12-14 00:59:59"));
		assertEquals("2026-12-14 01:00:00", due(t, "2026-12-14 01:00:00"));
		assertEquals("2026-12-14 01:30:00", due(t, "2026-12-14 01:44:59"));
		assertEquals("2026-12-14 02:00:00", due(t, "2026-12-14 05:00:00"));
		assertEquals("2026-12-14 00:00:04", due(trigger(null, null, null, 2, RepeatUnit.Seconds), "2026-12-14 00:00:05"));
	}

	@Test
	public void triggerWithoutRepeatFallsDueOnceOnItsDays() throws Exception {
		TaskItemTrigger t = trigger(EnumSet.of(RunInterval.Monday, RunInterval.Saturday), 480, null, null, null);
		assertEquals("2026-12-14 08:00:00", due(t, "2026-12-14 17:00:00"));
		assertNull(due(t, "2026-12-15 17:00:00"));
		assertEquals("2026-12-19 08:00:00", due(t, "2026-12-19 08:00:00"));
	}
}
