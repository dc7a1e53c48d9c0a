/*
 * Orders File objects oldest first by last-modified time, with equal times comparing as 0, so
 * DemeterUploader sends older records first.
 */
package app.demeter;

import java.io.File;
import java.util.Comparator;

public class FileAgeComparator implements Comparator
{
	@Override
	public int compare(Object object1, Object object2) 
	{
		File file1 = (File)object1;
		File file2 = (File)object2;
		return file1.lastModified() > file2.lastModified() ? 1
				: (file1.lastModified() < file2.lastModified() ? -1 : 0);
	}

	public FileAgeComparator(DemeterUploader uploader)
	{
	}
}
