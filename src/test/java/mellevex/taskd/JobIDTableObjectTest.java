/*
 * Checks two rules of the job table object. A job only becomes old once every counted task is over
 * and its kill time has passed, and counting a new task undoes that. Creating a subjob for an id
 * that is already present replaces the earlier subjob object. The kill time is private, so a
 * reflective helper moves it back in time instead of waiting.
 */
package mellevex.taskd;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;
import java.util.Properties;

import org.junit.Test;

/** A job's task count, its end, and its subjobs made from task objects. */
public class JobIDTableObjectTest {

	/** Moves the job's kill time, if set, two hours into the past. */
	private static void pastKillTime(JobIDTableObject job) throws Exception {
		Field f = JobIDTableObject.class.getDeclaredField("m_killDateTime");
		f.setAccessible(true);
		GregorianCalendar kill = (GregorianCalendar) f.get(job);
		// If taskOver sets the kill time 121 minutes ahead, as the later assertion message says,
		// subtracting 242 minutes leaves it 121 minutes in the past.
		if (kill != null) kill.add(GregorianCalendar.MINUTE, -242);
	}

	@Test
	public void oldOnlyWhenAllTasksAreOverAndTheKillTimeHasPassed() throws Exception {
		JobIDTableObject job = new JobIDTableObject(new Properties(), 1);
		job.countTask();
		job.taskOver();
		// The shift made here is lost: the next taskOver sets a fresh kill time, so the second
		// assertion still sees a future kill time.
		pastKillTime(job);
		assertFalse("a task is still open", job.isOld());
		job.taskOver();
		assertFalse("the kill time lies 121 minutes ahead", job.isOld());
		pastKillTime(job);
		assertTrue(job.isOld());
		// A new task makes the job not old again, even though its kill time has already passed.
		job.countTask();
		assertFalse("a new task revives the job", job.isOld());
	}

	@Test
	public void aSubjobWithTheSameIdReplacesTheEarlierOne() {
		JobIDTableObject job = new JobIDTableObject(1);
		SubjobIDTableObject first = job.createNewSubjobObj(new TaskObject("s1", "print", new String[] {"p1"}));
		assertSame(first, job.getSubjobObj("s1"));
		// The same subjob id with a different task yields a new object that takes the place of the
		// first, so the table stays at one entry.
		SubjobIDTableObject second = job.createNewSubjobObj(new TaskObject("s1", "burn", new String[] {"b1"}));
		assertNotSame(first, second);
		assertSame(second, job.getSubjobObj("s1"));
		assertEquals(1, job.getSubjobIDTable().size());
		assertNull(job.getSubjobObj("s2"));
	}
}
