/*
 * Checks how ImageHelper renames, moves and deletes a photo together with its sidecar files. Each
 * test starts from a.jpg with a.json and a_toolbox.jpg beside it, plus taken.jpg to collide with.
 * Whatever the operation, the sidecars must take the same base name and folder as the photo.
 */
package de.veldalin.bosch.measuringcamera.util;

import static de.veldalin.bosch.measuringcamera.AppTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.veldalin.bosch.measuringcamera.AppTestSupport;
import de.veldalin.bosch.measuringcamera.dto.RecordedImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private File dir;
	private File photo;

	@Before
	public void setUp() throws Exception {
		dir = new File(context.getCacheDir(), "photos");
		photo = new File(dir, "a.jpg");
		write(photo, "jpg");
		write(new File(dir, "a.json"), "{}");
		write(new File(dir, "a_toolbox.jpg"), "measured");
		// taken.jpg exists only so that renaming to "taken" collides with a file that is already
		// there.
		write(new File(dir, "taken.jpg"), "jpg");
	}

	@Test
	public void renameTakesSidecarsAlongAndRefusesTakenOrEmptyNames() {
		// Both refused renames must leave the original photo where it was.
		assertFalse(ImageHelper.renameImage(context, photo, "taken"));
		assertFalse(ImageHelper.renameImage(context, photo, ""));
		assertTrue(photo.exists());

		// The rename carries both sidecars along, so a.json becomes door.json and a_toolbox.jpg
		// becomes door_toolbox.jpg.
		assertTrue(ImageHelper.renameImage(context, photo, "door"));
		assertTrue(new File(dir, "door.jpg").exists());
		assertTrue(new File(dir, "door.json").exists());
		assertTrue(new File(dir, "door_toolbox.jpg").exists());
		assertFalse(new File(dir, "a.json").exists());
	}

	@Test
	public void moveAndDeleteHandleThePhotoWithItsSidecars() throws Exception {
		File target = new File(dir, "Site");
		// An empty target path is refused.
		assertFalse(ImageHelper.moveImage(context, new RecordedImage(null, photo.getPath()), ""));
		assertTrue(ImageHelper.moveImage(context, new RecordedImage(null, photo.getPath()), target.getPath()));
		// The test waits for the toolbox sidecar to appear in the target rather than checking at
		// once, since it may arrive after moveImage returns.
		AppTestSupport.await(() -> new File(target, "a_toolbox.jpg").exists());
		assertEquals("jpg", AppTestSupport.read(new File(target, "a.jpg")));
		assertTrue(new File(target, "a.json").exists());
		assertFalse(photo.exists());

		// A folder whose path begins the photo's path is still another folder.
		assertTrue(ImageHelper.moveImage(context, new RecordedImage(null, new File(target, "a.jpg").getPath()), dir.getPath()));
		AppTestSupport.await(() -> new File(dir, "a_toolbox.jpg").exists());
		assertTrue(photo.exists());
		// An empty target shows that the photo and both sidecars all moved back.
		assertEquals(0, target.list().length);

		// deleteImage takes only the photo's path, but its sidecars must go too.
		ImageHelper.deleteImage(photo.getPath());
		assertFalse(photo.exists());
		assertFalse(new File(dir, "a.json").exists());
		assertFalse(new File(dir, "a_toolbox.jpg").exists());
	}
}
