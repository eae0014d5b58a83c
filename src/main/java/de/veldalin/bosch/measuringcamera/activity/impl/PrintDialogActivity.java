/*
 * Starts a print job for one image and draws it onto a single PDF page when the print framework
 * asks for it. onCreate hands the intent's data Uri and title to an ImagePrintAdapter, which it
 * passes to the PrintManager. The framework then calls onLayout, which saves the chosen print
 * attributes, and after that onWrite, which sizes the page from those saved attributes. onWrite
 * therefore relies on onLayout having run first. onFinish closes the activity once the framework
 * is done with the adapter.
 */
package de.veldalin.bosch.measuringcamera.activity.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import de.veldalin.bosch.measuringcamera.WebtrendsSherlockActivity;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Hands the image given as data Uri to the device's print service, as one page under the "title"
 * extra. The activity stays open while the print dialog runs and closes when the print job is done
 * with it.
 */
public class PrintDialogActivity extends WebtrendsSherlockActivity {
	/**
	 * The intent extra key that callers use for the job and document title.
	 */
	public static final String TITLE = "title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra(TITLE);
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		// No starting attributes are passed, so the dialog begins from its own defaults and hands
		// the user's choices to onLayout.
		printManager.print(title, new ImagePrintAdapter(getIntent().getData(), title), null);
	}

	private class ImagePrintAdapter extends PrintDocumentAdapter {
		private final Uri imageUri;
		private final String title;
		/**
		 * Each onLayout sets this and onWrite reads it to size the PDF page. It is null until the
		 * first layout.
		 */
		private PrintAttributes attributes;

		ImagePrintAdapter(Uri imageUri, String title) {
			this.imageUri = imageUri;
			this.title = title;
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
				CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
			attributes = newAttributes;
			PrintDocumentInfo info = new PrintDocumentInfo.Builder(title)
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
					.setPageCount(1)
					.build();
			// The layout counts as changed only when the attributes differ from the previous ones,
			// which lets the framework reuse a document it has already written.
			callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
		}

		@Override
		public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
				CancellationSignal cancellationSignal, WriteResultCallback callback) {
			// The PDF's page size and margins come from the attributes that onLayout saved.
			PrintedPdfDocument document = new PrintedPdfDocument(PrintDialogActivity.this, attributes);
			try {
				InputStream in = getContentResolver().openInputStream(imageUri);
				// If the stream does not decode to an image, bitmap is null, bitmap.getWidth()
				// below throws, and the catch reports the write as failed.
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();

				PdfDocument.Page page = document.startPage(0);
				Canvas canvas = page.getCanvas();
				// The image is scaled to fit the page's printable area and centred in it.
				RectF content = new RectF(page.getInfo().getContentRect());
				Matrix matrix = new Matrix();
				// Example: a 400 x 300 image in a 500 x 700 content area scales by 1.25 to 500 x
				// 375, and CENTER moves it down by (700 - 375) / 2 = 162.5.
				matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), content,
						Matrix.ScaleToFit.CENTER);
				canvas.drawBitmap(bitmap, matrix, null);
				document.finishPage(page);

				FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
				document.writeTo(out);
				out.close();
				// The whole one-page document is reported as written, whatever page range was
				// requested.
				callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
			} catch (Exception e) {
				// Any failure while reading the image or writing the PDF ends here as a failed
				// write, carrying the exception's message.
				callback.onWriteFailed(e.getMessage());
			} finally {
				// Closing in finally frees the document after a failed write as well as after a
				// successful one.
				document.close();
			}
		}

		@Override
		public void onFinish() {
			// The activity closes here rather than right after print(), because the adapter's
			// callbacks still use its context and content resolver.
			finish();
		}
	}
}
