package mellevex.taskd;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

/** A job's task count, its end, and its subjobs made from task objects. */
public class JobIDTableObjectTest {

	@Test
	public void countsTasksAndEndsOnlyWhenAllAreOver() {
		JobIDTableObject job = new JobIDTableObject(new Properties(), 1);
		job.countTask();
		job.taskOver();
		assertFalse(job.isOld());
		job.taskOver();
		assertFalse("the kill time lies 121 minutes ahead", job.isOld());
		assertFalse(job.isTemporary());
		assertTrue(new JobIDTableObject(2).isTemporary());
	}

	@Test
	public void aSubjobWithTheSameIdReplacesTheEarlierOne() {
		JobIDTableObject job = new JobIDTableObject(1);
		SubjobIDTableObject first = job.createNewSubjobObj(new TaskObject("s1", "print", new String[] {"p1"}));
		assertSame(first, job.getSubjobObj("s1"));
		SubjobIDTableObject second = job.createNewSubjobObj(new TaskObject("s1", "burn", new String[] {"b1"}));
		assertNotSame(first, second);
		assertSame(second, job.getSubjobObj("s1"));
		assertEquals(1, job.getSubjobIDTable().size());
		assertNull(job.getSubjobObj("s2"));
	}
}
