package app.demeter;

/**
 * Names shared by the Demeter record writer and uploader.
 */
public class DemeterConstants
{
	/** Separator of the older record file names; current names do not contain it. */
	public static final String DELIM = "_";
	/** Private folder and sub-folder that queue the record files until upload. */
	public static final String RECORD_DIR = "Demeter";
	public static final String RECORD_SUBDIR = "Queued/Records";
}
