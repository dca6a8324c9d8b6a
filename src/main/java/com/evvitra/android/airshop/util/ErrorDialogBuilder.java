/*
 * Turns one search error event into a configured AlertDialog. Title and message come from per-code
 * resource tables, and text added through addMessageText replaces the message. The code's
 * membership in the recoverable set decides the button layout. Optional settings (retry action,
 * ignorable flag, report helper) must be set before build reads them. The report button appears
 * only if withReportOption was called and the code is not in the suppression set.
 */
package com.evvitra.android.airshop.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.evvitra.android.airshop.R;
import com.evvitra.android.airshop.input.SearchActivity;
import com.evvitra.android.airshop.service.SearchErrorEvent;
import com.evvitra.android.airshop.service.SearchTypes;

import java.util.Map;

/**
 * Builder used to set up appropriate error handling dialogs as default behavior
 * of the application. The builder is not reusable nor thread-safe.
 */
public class ErrorDialogBuilder {
	/**
	 * Codes listed here get the layout that can offer Retry. Every other code gets the
	 * non-cancelable layout that offers only a way out.
	 */
	private static final ImmutableSet<SearchErrorEvent.Code> RECOVERABLE_CODES =
		ImmutableSet.of(
			SearchErrorEvent.Code.CONNECTION_REQUIRED,
			SearchErrorEvent.Code.HTTP_PROBLEM,
			SearchErrorEvent.Code.NETWORK_PROBLEM,
			SearchErrorEvent.Code.OTHER_BOOMBOX_ERROR,
			SearchErrorEvent.Code.SEARCH_TIMEOUT,
			SearchErrorEvent.Code.SERVICE_BUSY
		);
	
	/**
	 * The report button is left out for these codes even when a feedback helper has been set.
	 */
	private static final ImmutableSet<SearchErrorEvent.Code> SUPPRESS_REPORT_OPTION =
		ImmutableSet.of(
			SearchErrorEvent.Code.CONNECTION_REQUIRED,
			SearchErrorEvent.Code.NETWORK_PROBLEM,
			SearchErrorEvent.Code.NO_SOLUTIONS_FOUND,
			SearchErrorEvent.Code.SESSION_EXPIRED
		);
	
	/**
	 * Every code that can reach build needs an entry here and in TITLES. A missing entry makes the
	 * Map lookup return null, and unboxing that null into int throws NullPointerException.
	 */
	private static final
	Map<SearchErrorEvent.Code, Integer> MESSAGES =
		ImmutableMap.<SearchErrorEvent.Code, Integer>builder()
			.put(	SearchErrorEvent.Code.APPLICATION_ERROR,
					R.string.error_message_application_error)
			.put(	SearchErrorEvent.Code.BAD_HTTP_RESPONSE,
					R.string.error_message_communication_problem)
			.put(	SearchErrorEvent.Code.BAD_JSON_CONTENT,
					R.string.error_message_application_error)
			.put(	SearchErrorEvent.Code.BAD_PARAMETERS,
					R.string.error_message_bad_parameters)
			.put(	SearchErrorEvent.Code.CONNECTION_REQUIRED,
					R.string.error_message_connection_required)
			.put(	SearchErrorEvent.Code.HTTP_PROBLEM,
					R.string.error_message_communication_problem)
			.put(	SearchErrorEvent.Code.INVALID_STATE,
					R.string.error_message_restart_search)
			.put(	SearchErrorEvent.Code.NETWORK_PROBLEM,
					R.string.error_message_communication_problem)
			.put(	SearchErrorEvent.Code.NO_SOLUTIONS_FOUND,
					R.string.error_message_no_solutions)
			.put(	SearchErrorEvent.Code.OTHER_BOOMBOX_ERROR,
					R.string.error_message_server)
			.put(	SearchErrorEvent.Code.SEARCH_TIMEOUT,
					R.string.error_message_timeout)
			.put(	SearchErrorEvent.Code.SERVICE_BUSY,
					R.string.error_message_busy)
			.put(	SearchErrorEvent.Code.SESSION_EXPIRED,
					R.string.error_message_session_expired)
			.put(	SearchErrorEvent.Code.UNHANDLED_EXCEPTION,
					R.string.error_message_application_error)
			.build();

	private static final
	Map<SearchErrorEvent.Code, Integer> TITLES =
		ImmutableMap.<SearchErrorEvent.Code, Integer>builder()
			.put(	SearchErrorEvent.Code.APPLICATION_ERROR,
					R.string.error_title_application_error)
			.put(	SearchErrorEvent.Code.BAD_HTTP_RESPONSE,
					R.string.error_title_communication_problem)
			.put(	SearchErrorEvent.Code.BAD_JSON_CONTENT,
					R.string.error_title_application_error)
			.put(	SearchErrorEvent.Code.BAD_PARAMETERS,
					R.string.error_title_bad_parameters)
			.put(	SearchErrorEvent.Code.CONNECTION_REQUIRED,
					R.string.error_title_connection_required)
			.put(	SearchErrorEvent.Code.HTTP_PROBLEM,
					R.string.error_title_communication_problem)
			.put(	SearchErrorEvent.Code.INVALID_STATE,
					R.string.error_title_restart_search)
			.put(	SearchErrorEvent.Code.NETWORK_PROBLEM,
					R.string.error_title_communication_problem)
			.put(	SearchErrorEvent.Code.NO_SOLUTIONS_FOUND,
					R.string.error_title_no_solutions)
			.put(	SearchErrorEvent.Code.OTHER_BOOMBOX_ERROR,
					R.string.error_title_server)
			.put(	SearchErrorEvent.Code.SEARCH_TIMEOUT,
					R.string.error_title_timeout)
			.put(	SearchErrorEvent.Code.SERVICE_BUSY,
					R.string.error_title_busy)
			.put(	SearchErrorEvent.Code.SESSION_EXPIRED,
					R.string.error_title_session_expired)
			.put(	SearchErrorEvent.Code.UNHANDLED_EXCEPTION,
					R.string.error_title_application_error)
			.build();
			
	/**
	 * Shared listener for the Continue buttons. It only closes the dialog and leaves the current
	 * screen in place.
	 */
	private DialogInterface.OnClickListener dismissListener =
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
	private Activity activity;
	private SearchErrorEvent event;

	/**
	 * Stays null unless withRetryAction is called, and then no Retry button is added.
	 */
	private Runnable retryAction;
	/**
	 * Set only by withReportOption, and its presence enables the report button.
	 */
	private FeedbackHelper feedbackHelper;
	private boolean ignorable;
	/**
	 * Holds per-code overrides for the message text. A later call for the same code replaces the
	 * earlier text.
	 */
	private Map<SearchErrorEvent.Code, CharSequence> supplementalMessages;
	
	public ErrorDialogBuilder(Activity activity, SearchErrorEvent event) {
		this.activity = activity;
		this.event = event;
		this.supplementalMessages = Maps.newHashMap();
	}
	
	/**
	 * Sets the action to take when a recoverable case has been presented and
	 * the user has clicked 'Retry.'
	 * 
	 * @param retryAction The action to take when the user has clicked 'Retry.'
	 * 
	 * @return Reference to the builder for method-chaining.
	 */
	public ErrorDialogBuilder withRetryAction(Runnable retryAction) {
		this.retryAction = retryAction;
		return this;
	}
	
	/**
	 * Adds 'Report this' option to the dialog. Sets the information builder for
	 * the feedback (ie, as much information about the given failure as is
	 * available).  Caller should add any additional information, if needed.
	 * 
	 * @param lastRequest Last request sent, can be {@code null} if the case is
	 *     unimportant.
	 * @param lastResult Last received result, can be {@code null} if not
	 *     available.
	 * 
	 * @return Reference to the builder for method-chaining
	 */
	public ErrorDialogBuilder withReportOption(
			SearchTypes.Request lastRequest,
			SearchTypes.SearchResult lastResult
		) {
		
		// The helper and its screenshot are created here, when this method is called, not when the
		// user presses Report.
		this.feedbackHelper = new FeedbackHelper(activity);
		this.feedbackHelper.takeScreenshot();
		
		// Error text and the exception are attached only when the event carries a throwable.
		if (event.getThrown() != null) {
			this.feedbackHelper.setErrorMessage(event.toString());
			this.feedbackHelper.addException(event.getThrown());
		}
		if (lastRequest != null) {
			this.feedbackHelper.addRequest(lastRequest.getName(), lastRequest);
		}
		if (lastResult != null) {
			this.feedbackHelper.addSearchResult(lastResult.getName(), lastResult);
		}
		
		return this;
	}
	
	public ErrorDialogBuilder setIgnorable(boolean flag) {
		this.ignorable = flag;
		return this;
	}
	
	/**
	 * Adds supplemental text associated with the error condition. Only one
	 * set of text may be specified for each condition.
	 */
	public ErrorDialogBuilder addMessageText(SearchErrorEvent.Code code, int text) {
		// The resource is resolved right away against the activity, so an invalid id fails here
		// rather than in build.
		this.supplementalMessages.put(code, this.activity.getText(text));
		return this;
	}
	
	public ErrorDialogBuilder addMessageText(SearchErrorEvent.Code code, CharSequence text) {
		this.supplementalMessages.put(code, text);
		return this;
	}
	
	/**
	 * Title and message are looked up before the buttons are set, so an unmapped code fails before
	 * any layout work.
	 */
	public AlertDialog build() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setTitle(getTitleText());
		builder.setMessage(getMessageText());
		
		if (RECOVERABLE_CODES.contains(event.getCode())) {
			setupForRecoverableCase(event.getCode(), activity, builder);
		}
		else {
			setupForUnrecoverableCase(event.getCode(), activity, builder);
		}
		
		builder.setInverseBackgroundForced(true);
		AlertDialog dialog = builder.create();
		// A touch outside never closes the dialog, so the user must pick a button. Unrecoverable
		// dialogs also block the back key through setCancelable(false).
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	private static DialogInterface.OnClickListener newReturnHomeListener(final Context context) {
		return new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// return to home
					Intent home = new Intent(context, SearchActivity.class);
					// NEW_TASK together with CLEAR_TASK starts the search screen as the root of a
					// fresh task, so the activities behind it are discarded.
					home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(home);
					dialog.dismiss();
				}
			};
	}
	
	private static DialogInterface.OnClickListener newRetryListener(final Runnable retryAction) {
		return new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						retryAction.run();
					}
					finally {
						dialog.dismiss();
					}
				}
			};
	}
	
	private static DialogInterface.OnClickListener newReportListener(
			final Activity activity,
			final FeedbackHelper fb
		) {
		
		return new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// After the dialog closes, the feedback flow starts and the current activity
					// finishes.
					dialog.dismiss();
					
					// run feedback dialog
					fb.start();
					// close current activity on confirm
					activity.finish();
				}
			};
	}
	
	/**
	 * A supplemental message for the event's code wins over the default resource. The title always
	 * comes from the fixed table.
	 */
	private CharSequence getMessageText() {
		SearchErrorEvent.Code code = event.getCode();
		
		if (supplementalMessages.containsKey(code)) {
			return supplementalMessages.get(code);
		}
		
		int message = MESSAGES.get(code);
		return this.activity.getText(message);
	}

	private CharSequence getTitleText() {
		SearchErrorEvent.Code code = event.getCode();
		int title = TITLES.get(code);
		
		return this.activity.getText(title);
	}
	
	private void setupForRecoverableCase(
			SearchErrorEvent.Code code,
			Context context,
			AlertDialog.Builder builder
		) {

		// With a retry action, Retry takes the positive slot, so Continue moves to the negative
		// slot. Without one, Continue takes the positive slot.
		if (this.retryAction != null) {
			builder.setPositiveButton(R.string.error_action_retry,
					newRetryListener(this.retryAction));
		}
		
		if (this.ignorable) {
			if (this.retryAction == null) {
				builder.setPositiveButton(R.string.error_action_continue, dismissListener);
			} else {
				builder.setNegativeButton(R.string.error_action_continue, dismissListener);
			}
		} else {
			builder.setNegativeButton(R.string.error_action_return,
					newReturnHomeListener(context));
		}
		
		if (this.feedbackHelper != null && !SUPPRESS_REPORT_OPTION.contains(code)) {
			// showReportButton
			builder.setNeutralButton(R.string.error_action_report,
					newReportListener(this.activity, this.feedbackHelper));
		}
	}
	
	private void setupForUnrecoverableCase(
			SearchErrorEvent.Code code,
			Context context,
			AlertDialog.Builder builder
		) {
		
		// prevent dismissal of unrecoverable dialogs
		builder.setCancelable(false);
		
		// Ignorable: Continue is positive and Return is negative. Otherwise Return is the only
		// main button.
		if (this.ignorable) {
			builder.setPositiveButton(R.string.error_action_continue, dismissListener);
			builder.setNegativeButton(R.string.error_action_return,
					newReturnHomeListener(context));
		} else {
			builder.setPositiveButton(R.string.error_action_return,
					newReturnHomeListener(context));
		}
		
		if (this.feedbackHelper != null && !SUPPRESS_REPORT_OPTION.contains(code)) {
			// show option to report back
			builder.setNeutralButton(R.string.error_action_report,
					newReportListener(this.activity, this.feedbackHelper));
		}
	}
}
