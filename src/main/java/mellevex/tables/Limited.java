package mellevex.tables;

/**
 * A result that may stop after a row limit.
 */
public interface Limited {
	int getLimit();

	boolean isComplete();

	boolean isPostLimit();
}
