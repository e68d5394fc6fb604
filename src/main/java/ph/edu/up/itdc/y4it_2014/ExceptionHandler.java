/*
 * Turns a Throwable into a text report and opens CrashActivity with it. The stack trace is printed
 * into a string, followed by device and firmware fields from android.os.Build, and the text goes
 * into the intent's "error" extra. After starting that activity, it kills its own process and
 * calls System.exit(10), so a call does not return normally. EventListContent calls it directly
 * with exceptions it has caught.
 */
package ph.edu.up.itdc.y4it_2014;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * This activity is used as the intent's source and to start CrashActivity, so it must still be
	 * usable when an error is reported.
	 */
	private final Activity context;
	private final String LINE_SEPARATOR = "\n";

	public ExceptionHandler(Activity context) {
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));
		String errorReport = stackTrace.toString();

		// Report information
		String brand = Build.BRAND;
		String device = Build.DEVICE;
		String model = Build.MODEL;
		String id = Build.ID;
		String product = Build.PRODUCT;

		// Firmware information
		String sdk = Build.VERSION.SDK;
		String release = Build.VERSION.RELEASE;
		String incremental = Build.VERSION.INCREMENTAL;

		// Format report data
		final StringBuilder err = new StringBuilder();
		err.append("************ CAUSE OF ERROR ************");
		err.append(LINE_SEPARATOR + LINE_SEPARATOR);
		err.append(errorReport);
		err.append(LINE_SEPARATOR);
		err.append("************ DEVICE INFORMATION ***********");
		err.append(LINE_SEPARATOR);
		err.append("Brand: ");
		err.append(brand);
		err.append(LINE_SEPARATOR);
		err.append("Device: ");
		err.append(device);
		err.append(LINE_SEPARATOR);
		err.append("Model: ");
		err.append(model);
		err.append(LINE_SEPARATOR);
		err.append("Id: ");
		err.append(id);
		err.append(LINE_SEPARATOR);
		err.append("Product: ");
		err.append(product);
		err.append(LINE_SEPARATOR);
		err.append(LINE_SEPARATOR);
		err.append("************ FIRMWARE ************");
		err.append(LINE_SEPARATOR);
		err.append("SDK: ");
		err.append(sdk);
		err.append(LINE_SEPARATOR);
		err.append("Release: ");
		err.append(release);
		err.append(LINE_SEPARATOR);
		err.append("Incremental: ");
		err.append(incremental);
		err.append(LINE_SEPARATOR);

		// The crash screen is started before the process is ended on the following lines.
		Intent intent = new Intent(this.context, CrashActivity.class);
		intent.putExtra("error", err.toString());
		this.context.startActivity(intent);

		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
}
