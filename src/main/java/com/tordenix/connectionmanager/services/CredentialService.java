/*
 * Fetches credentials and settings from the server, stores them in the model and schedules its own
 * next run through an alarm. run uses a static flag to stop overlapping runs. It skips the
 * requests while the last successful update is still inside its interval. Otherwise it calls
 * updateSettings, updateTexts and updateCoordinates in that order, and any UpdateErrorException
 * from them moves to the retry schedule in errorHasHappened. Every path that claims the flag
 * releases it, either directly or through setTimer, and every path ends in exit. The success flag,
 * retry counter and pending alarm are static, so all instances in the process share them.
 */
package com.tordenix.connectionmanager.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.tordenix.connectionmanager.Model.Model;
import com.tordenix.connectionmanager.Receiver.AlarmReceiver;
import com.tordenix.connectionmanager.Utils.LogHelper;
import com.tordenix.connectionmanager.Utils.T;
import com.tordenix.connectionmanager.Utils.Utils;
import com.tordenix.connectionmanager.exceptions.UpdateErrorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * This task requests credentials from the server and stores them in the model.
 */
public class CredentialService extends BaseNetworkService implements Runnable {

	/**
	 * Static, so every instance shares one claim: compareAndSet in run takes it, and setTimer or
	 * the missing-model path gives it back.
	 */
	private static final AtomicBoolean isServiceStarted = new AtomicBoolean(false);
	/**
	 * When false, run ignores the update interval and sends the requests at once. Only
	 * onUpdateFinished and errorHasHappened change it.
	 */
	private static Boolean isLastUpdateSucessfull = true;
	/**
	 * Number of five-minute retries left before errorHasHappened falls back to the long delay. It
	 * returns to 5 after a success and each time the long delay is chosen.
	 */
	private static Integer iteration = 5;
	/**
	 * Alarm last scheduled by any instance, kept so resetPreviousTimer can cancel it.
	 */
	private static AlarmReceiver timer;
	// errors delay.
	private Integer delayOnErrorDay = 1000 * 60 * 60 * 4;
	/**
	 * 1000*60*5 is 300,000 ms, and the field above is 1000*60*60*4, which is 14,400,000 ms or four
	 * hours. Both fit in an Integer and are widened with longValue for setTimer.
	 */
	private Integer delayOnErrorFiveMin = 1000 * 60 * 5;
	private Handler handler;
	/**
	 * Wake lock held by the caller while this runs. It may be null and is released in exit.
	 */
	PowerManager.WakeLock wl;

	public CredentialService(Context context, PowerManager.WakeLock wl,
			Handler handler) {
		super(context);
		this.wl = wl;
		this.handler = handler;
	}

	public static Boolean isLastUpdateSucessfull() {
		return isLastUpdateSucessfull;
	}

	@Override
	public void run() {
		LogHelper.d(context, "Service: CredentialService was started.",
				1);
		// Cancels the pending alarm before the duplicate check, so the alarm is dropped even when
		// this run then exits as a duplicate.
		resetPreviousTimer(context);

		// Check if we started twice.
		if (!isServiceStarted.compareAndSet(false, true)) {
			// A duplicate releases only its own wake lock and leaves the flag to the instance that
			// holds it.
			exit();
			return;
		}

		Model model = Model.retrieveModel(context,
				-1);
		// No alarm is set on this path, and the one cancelled above is not replaced.
		if (model == null) {
			isServiceStarted.set(false);
			exit();
			return;
		}

		// Check update interval :
		Long currentDate = new Date().getTime();
		LogHelper.d(context, "CredentialService: currentDate:" + currentDate,
				1);
		LogHelper.d(context,
				"CredentialService: isLastUpdateSucessfull:"
						+ isLastUpdateSucessfull, 1);
		LogHelper.d(context,
				"CredentialService: getLastUpdateDate:"
						+ model.getLastUpdateDate(), 1);
		LogHelper.d(context,
				"CredentialService: getUpdateInterval:"
						+ model.getUpdateInterval(), 1);
		// The interval is checked only after a success; after a failure the run goes straight to
		// the requests. Example: last update 1,000,000, interval 600,000 and now 1,300,000 give a
		// new alarm in 300,000 ms.
		if (isLastUpdateSucessfull
				&& currentDate < model.getLastUpdateDate()
						+ model.getUpdateInterval()) {
			LogHelper.d(context, "CredentialService: time out is not finished.",
					1);
			Long delay = model.getLastUpdateDate() + model.getUpdateInterval()
					- currentDate;
			setTimer(delay);
			exit();
			return;
		}

		// Send request for configuration.
		try {
			// Settings come first because they carry the login, password and interval. The first
			// call that throws stops the later ones.
			updateSettings(model);
			updateTexts(model);
			updateCoordinates(model);
		} catch (UpdateErrorException e) {
			errorHasHappened();
			exit();
			return;
		}
		CredentialService.this.onUpdateFinished(model);
		exit();
	}

	private void exit() {
		// NetworkListener passes a null wake lock, hence the check.
		if (wl != null) {
			wl.release();
		}
	}

	/**
	 * Marks success, stamps and saves the update time, and schedules the next run a full interval
	 * ahead. If a handler was given, it posts arg1 5 when both login and password are non-empty
	 * and 7 otherwise, with arg2 always -1.
	 */
	private void onUpdateFinished(Model model) {
		LogHelper.d(context, "CredentialService: Settings were loaded sucessfully.",
				1);
		isLastUpdateSucessfull = true;

		model.setLastUpdateDate(new Date().getTime());
		model.savePreferences(context);

		// Set next update.
		iteration = 5;
		setTimer(model.getUpdateInterval());

		if (handler != null) {
			Message msg = new Message();
			msg.arg2 = -1;
			if (model.getLogin().length() != 0
					&& model.getPassword().length() != 0) {
				msg.arg1 = 5;
			} else {
				msg.arg1 = 7;
			}
			handler.sendMessage(msg);
		}

	}

	/**
	 * Schedule for consecutive failures, starting with iteration at 5. Failures one to five each
	 * decrement it and wait five minutes. The sixth finds it at 0, resets it to 5 and waits four
	 * hours, and the cycle then repeats.
	 */
	private void errorHasHappened() {
		LogHelper.d(context, "errorHasHappened:  ", 1);
		isLastUpdateSucessfull = false;
		if (iteration > 0) {
			iteration--;
			setTimer(delayOnErrorFiveMin.longValue());
		} else {
			iteration = 5;
			setTimer(delayOnErrorDay.longValue());
		}
	}

	/**
	 * Static, so code outside a run can cancel the pending alarm. Clearing the reference makes a
	 * second call do nothing.
	 */
	public static void resetPreviousTimer(Context context) {
		if (timer != null) {
			timer.cancelAlarm(context);
			timer = null;
		}
	}

	/**
	 * Besides scheduling the alarm, clears isServiceStarted; this is how the success and error
	 * paths release the run claim. The stored reference is replaced by the new alarm.
	 */
	private void setTimer(Long delay) {
		LogHelper.d(context, "exitAndSetTimer: Timer set to " + delay,
				1);
		timer = new AlarmReceiver();
		timer.setAlarm(context, delay);
		isServiceStarted.set(false);
	}

	/**
	 * Posts the stored settings version and accepts the reply only if it contains status="ok" or
	 * status="nok"; both are parsed the same way. Missing fields become empty strings, a missing
	 * interval becomes 30 seconds, and everything is saved before returning.
	 */
	private Boolean updateSettings(Model model) throws UpdateErrorException {

		HttpPost request = new HttpPost(String.valueOf(T.CREDENTIAL_URL));
		updateHeader(request, model);
		LogHelper.d(context, "Get Login. Send request to: " + T.CREDENTIAL_URL,
				1);

		StringEntity body = null;
		try {
			// If the encoding is rejected, body stays null and is still passed to
			// executeHttpAndGetString.
			body = new StringEntity(BODY_START + "<connman id=\""
					+ model.getSettingsVersion() + "\"/>" + BODY_FINISH);

			LogHelper.d(context, "Get Login. Body: \n" + BODY_START
					+ "<connman id=\"" + model.getSettingsVersion() + "\"/>"
					+ BODY_FINISH, 1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String result = executeHttpAndGetString(request, body);

		LogHelper.d(context, "Get Login. Response received.",
				1);

		if ((result == null)
				|| (result.length() < 1)
				|| (!(result.contains("status=\"nok\"") || (result
						.contains("status=\"ok\""))))) {
			LogHelper
					.d(context,
							"updateSettings: Cannot load settings. nok or ok was not found.", 1);
			throw new UpdateErrorException();
		}

		// get message.
		model.setMessage(getMessage(result));
		LogHelper.d(context, "Get Login. message: " + model.getMessage(),
				1);

		// get type (login).
		model.setLogin(getType(result));
		LogHelper.d(context, "Get Login. type: " + model.getLogin(),
				1);

		// get value (password).
		model.setPassword(getValue(result));
		LogHelper.d(context, "Get Login. value: ***",
				1);

		// get time interval
		model.setUpdateInterval(getUpdateInterval(result));
		LogHelper.d(context,
				"Get Login. update interval: " + model.getUpdateInterval(),
				1);

		// get version
		model.setSettingsVersion(getVersion(result));
		LogHelper.d(context, "Get Login. version: " + model.getSettingsVersion(), 1);

		model.savePreferences(context);
		return true;
	}

	/**
	 * Returns the text from the tag name up to the next "/>", or an empty string. A match at index
	 * 0 counts as absent, as does a tag with no "/>" after it. Example: for <connman id="5"/> it
	 * returns <connman id="5".
	 */
	private String getTagBody(String message, String tag) {
		// <connman id="5"/>
		int start = message.indexOf(tag);
		int end = message.indexOf("/>", start);
		String result = "";
		if (start > 0 && end > 0) {
			result = message.substring(start, end);
		}
		return result;
	}

	private String getMessage(String result) {
		return getValue(getTagBody(result, "<messageError"), "value=\"");
	}

	private String getVersion(String result) {
		// <connman id="5"/>
		return getValue(getTagBody(result, "<connman"), "id=\"");
	}

	private String getCoordinatesVersion(String result) {
		return getValue(getTagBody(result, "<coordinates"), "id=\"");
	}

	private String getTextsVersion(String result) {
		return getValue(getTagBody(result, "<texts"), "id=\"");
	}

	private String getType(String result) {
		// <trash type="2" value="test2" />
		return getValue(getTagBody(result, "<trash"), "type=\"");
	}

	private String getValue(String result) {
		// <trash type="2" value="test2" />
		return getValue(getTagBody(result, "<trash"), "value=\"");
	}

	/**
	 * Each missing or non-numeric part becomes 0, because getValue then returns "" and parseInt
	 * throws. Example: days 5, hours 2, minutes 44 give 432,000,000 + 7,200,000 + 2,640,000 =
	 * 441,840,000 ms. The long literals keep the products from overflowing int.
	 */
	private Long getUpdateInterval(String result) {
		// <timeInterval days="5" hours="2" minutes="44" />
		String updateInterval = getTagBody(result, "<timeInterval");
		int days = 0;
		try {
			days = Integer.parseInt(getValue(updateInterval, "days=\""));
		} catch (NumberFormatException e) {
			days = 0;
		}
		int hours = 0;
		try {
			hours = Integer.parseInt(getValue(updateInterval, "hours=\""));
		} catch (NumberFormatException e) {
			hours = 0;
		}
		int minutes = 0;
		try {
			minutes = Integer.parseInt(getValue(updateInterval, "minutes=\""));
		} catch (NumberFormatException e) {
			minutes = 0;
		}
		Long milliseconds = days * 1000L * 60 * 60 * 24;
		milliseconds += hours * 1000L * 60 * 60;
		milliseconds += minutes * 1000L * 60;

		if (milliseconds == 0) {
			milliseconds = 30 * 1000L;// if something wrong => set 30 seconds.
		}
		return milliseconds;
	}

	/**
	 * Returns the text between the attribute prefix and the next quote. Example: in <trash
	 * type="2" value="test2" with prefix value=" it returns test2. A prefix at index 0 is treated
	 * as absent; output from getTagBody always begins with the tag name, so that case does not
	 * arise there.
	 */
	private String getValue(String message, String tag) {
		// <trash type="2" value="test2" />
		int start = message.indexOf(tag);
		int finish = message.indexOf("\"", tag.length() + start);
		String result = "";

		if (start > 0 && finish > 0 && start < finish) {
			result = message.substring(tag.length() + start, finish);
		}
		return result;
	}

	/**
	 * Downloads the reply into the texts file, reads it back and records its version only if it
	 * differs from the stored one. A read failure is only logged and still counts as success. The
	 * new version stays on the model until onUpdateFinished saves it.
	 */
	private Boolean updateTexts(Model model) throws UpdateErrorException {

		HttpPost request = new HttpPost(T.TEXTS_URL);
		updateHeader(request, model);

		LogHelper.d(context, "Get texts. Send request to: " + T.TEXTS_URL,
				1);

		StringEntity body = null;

		try {
			body = new StringEntity(BODY_START + "<texts id=\""
					+ model.getInfoVersion() + "\"/>" + BODY_FINISH);
			LogHelper.d(context,
					"Get texts. Body: \n" + body.toString(),
					1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Unlike updateSettings, this method sets the entity on the request itself, because
		// executeHttpPostAndGetBinary takes only the request and a file name.
		request.setEntity(body);
		if (!executeHttpPostAndGetBinary(request,
				Utils.getTextsFileName(context))) {
			throw new UpdateErrorException();
		}

		// check if texts are different.
		try {
			LogHelper.d(
					context,
					"Read info from: "
							+ Utils.getTextsFileName(context),
					1);
			String response = Utils.readFileAsString(Utils.getTextsFileName(context));
			// check version.
			String infoVersion = getTextsVersion(response);
			if (model.getInfoVersion().equals(infoVersion)) {
				LogHelper.d(context, "Texts update is not necessary",
						1);
				return true;
			}
			model.setInfoVersion(infoVersion);

			LogHelper.d(context, "Text response: \n" + response,
					1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Asks for the coordinates version and fetches and unpacks the archive only when it differs
	 * from the stored one. A null reply or a failed download or unzip throws, which sends run to
	 * errorHasHappened.
	 */
	private Boolean updateCoordinates(Model model) throws UpdateErrorException {

		HttpPost request = new HttpPost(T.TEXTS_URL);
		updateHeader(request, model);
		StringEntity body = null;
		try {
			body = new StringEntity(BODY_START + "<coordinates id=\""
					+ model.getCoordinatesVersion() + "\"/>" + BODY_FINISH);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String response = executeHttpAndGetString(request, body);
		LogHelper.d(context, "Coordinates response: " + response,
				1);
		if (response == null) {
			throw new UpdateErrorException();
		}
		String coordinatesVersion = getCoordinatesVersion(response);

		if (model.getCoordinatesVersion().equals(coordinatesVersion)) {
			LogHelper.d(context, "Coordinates update is not necessary",
					1);
		} else {
			model.setCoordinatesVersion(coordinatesVersion);

			// update must be done.
			HttpPost req2 = new HttpPost(T.COORDINATES_ZIP_URL);
			// The archive request carries no version headers and no body.
			if (!executeHttpPostAndGetBinary(req2,
					Utils.getCoordinatesArchiveName(context))) {
				throw new UpdateErrorException();
			}

			if (!unzipDB(Utils.getCoordinatesArchiveName(context))) {
				throw new UpdateErrorException();
			}
		}
		return true;
	}

	private void updateHeader(HttpPost request, Model model) {
		request.addHeader("COORD", model.getCoordinatesVersion());
		request.addHeader("TEXTS", model.getInfoVersion());
	}

	/**
	 * Extracts only the first archive entry into the coordinates file, which FileOutputStream
	 * truncates first, then deletes the archive. Returns true only if an entry existed and no
	 * IOException occurred; after an exception the archive stays on disk.
	 */
	private boolean unzipDB(String strZipFile) {
		boolean success = false;
		Boolean file_found = false;
		try {
			ZipFile zf = new ZipFile(strZipFile);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			if (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();

				InputStream in = zf.getInputStream(ze);

				file_found = true;

				File outputFile = new File(
						Utils.getCoordinatesFileName(context));
				outputFile.createNewFile();

				// unzip the file

				FileOutputStream output = new FileOutputStream(outputFile);

				int read = 0;

				byte[] bytes = new byte[1024 * 16];

				// read returns -1 at end of stream, so the loop copies 16 KB chunks until then.
				while ((read = in.read(bytes)) > 0) {

					output.write(bytes, 0, read);

				}
				in.close();
				output.close();
			}
			zf.close();

			// remove zip file
			File theZipFile = new File(strZipFile);
			theZipFile.delete();
		} catch (IOException ex) {
			ex.printStackTrace();
			return success;
		}
		if (file_found) {
			success = true;
		}
		return success;
	}
}
