/*
 * Builds and shows the app's modal dialogs as static helpers, each taking the calling activity so
 * it can read resource strings, start activities or call back into that activity. Most helpers
 * create an AlertDialog.Builder with the shared theme, attach button listeners and show the
 * dialog, then catch and log the BadTokenException Android throws when the window token is no
 * longer valid. Results go back in one of two ways: through direct calls on the passed activity,
 * or through a JSONReader.OnCompleteListener whose boolean tells accept from decline. Several
 * confirmations post form parameters, including the session token, to server endpoints. Two static
 * fields carry state between calls: the chat partner name used in chat titles, and a flag that
 * stops the GPS prompt from stacking.
 */
package com.raldanex.client.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnotix.conceptlib.net.JSONReader;
import com.talnotix.conceptlib.utils.Log;
import com.raldanex.client.R;
import com.raldanex.client.activities.ApplicationUpdateActivity;
import com.raldanex.client.activities.ChooseDriverActivity;
import com.raldanex.client.activities.ChooseLanguageActivity;
import com.raldanex.client.activities.ClientAddresses;
import com.raldanex.client.activities.ClientDrivers;
import com.raldanex.client.activities.ClientProfile;
import com.raldanex.client.activities.ClientRegisterActivity;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.activities.ClientValidateActivity;
import com.raldanex.client.activities.WebPageActivity;
import com.raldanex.client.adapters.ServiceTypeAdapter;
import com.raldanex.client.datasets.Addresses;
import com.raldanex.client.datasets.Driver;
import com.raldanex.client.datasets.Order;
import com.raldanex.client.datasets.Preorder;
import com.raldanex.client.datasets.ServiceType;
import com.raldanex.client.server.MessageFactory;
import com.raldanex.client.server.ServerData;
import com.raldanex.client.server.ServerUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertManager {

	/**
	 * Every builder in this class is created with this theme, so all dialogs share one style.
	 */
	private static final int dialogTheme = R.style.DialogStyle;

	/**
	 * Name of the current chat partner. setChatName writes it, and the incoming and outgoing chat
	 * dialogs read it when they format their titles. It keeps its initial value until setChatName
	 * is first called.
	 */
	private static String chatName = "";

	/**
	 * True while the prompt from enableGPS is on screen. It is raised only after that dialog shows
	 * and is cleared by either of its buttons, so calls made in between return at once instead of
	 * stacking a second prompt.
	 */
	private static boolean requestGPS = false;

	/**
	 * Tells the user the profile cannot be edited. The single OK button only closes the dialog,
	 * and back closes it too because it is cancelable.
	 */
	public static void cannotEditProfile(final ClientTaxiClient context) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(context.getResources().getString(R.string.PROFILE_EDITABLE_TITLE));
			builder.setMessage(context.getResources().getString(R.string.PROFILE_EDITABLE_MSG));
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).create();
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Asks the user to confirm logout. Only OK calls logout on the profile screen, after the
	 * dialog is dismissed. Cancel and back leave the session untouched.
	 */
	public static void alertLogout(final ClientProfile context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setMessage(context.getResources().getString(R.string.LOGOUT_ALERT));
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					context.logout();
				}
			});
			builder.setNegativeButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}

	}

	/**
	 * Lets the user pick one of six report reasons and type details in a text box. On submit it
	 * cancels the order through the activity and posts the report. The list starts with the first
	 * reason checked, so a selection always exists when submit is pressed. The report request's
	 * reply is not used, so the local cancel happens whatever the server answers.
	 */
	public static void chooseReasonReportDriver(final ClientTaxiClient context, final int orderid) {

		try {
			// Order matters here. The server receives the 1-based position in this array as the
			// reason id, and the last entry is the reason that requires details text.
			final CharSequence[] items = {
					context.getResources().getString(R.string.REPORT_REASON1),
					context.getResources().getString(R.string.REPORT_REASON2),
					context.getResources().getString(R.string.REPORT_REASON3),
					context.getResources().getString(R.string.REPORT_REASON4),
					context.getResources().getString(R.string.REPORT_REASON5),
					context.getResources().getString(R.string.REPORT_REASON_OTHER)};

			// The details field sits under the reason list. Its text is sent as the comment for
			// every reason, not only the last one.
			final EditText reason = new EditText(context);
			reason.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			reason.setHint(context.getResources().getString(R.string.DETAILS));
			reason.setGravity(Gravity.TOP);

			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			// The initial checked item is 0 and no listener is set, because the checked position
			// is read from the list view on submit rather than tracked here.
			builder.setSingleChoiceItems(items, 0, null);
			builder.setView(reason);
			builder.setTitle(context.getResources().getString(R.string.REPORT_REASON_OF_REPORT));
			// This is a placeholder. AlertDialog dismisses itself after running a DialogInterface
			// button listener, so the real submit handler is installed directly on the button
			// after show.
			builder.setPositiveButton(context.getResources().getString(R.string.SUBMIT), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.setNegativeButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			final AlertDialog dialog = builder.create();
			// The dialog must be shown before getButton can return the positive button, so the
			// override below has to follow show.
			dialog.show();

			//overwrite the onClick event, the dialog not be closed
			Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// A plain View listener replaces the builder's handler, so the dialog stays open
			// unless this code dismisses it. This lets a validation failure keep the user's choice
			// and text.
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					int selected = dialog.getListView().getCheckedItemPosition();//starts from 0
					String boxMessage = reason.getText().toString();
					Log.d(boxMessage);
					// Example: with six items, picking index 5 (the last reason) with an empty
					// details box shows a toast and leaves the dialog open. Indexes 0 to 4 submit
					// even with no details.
					if (selected == (items.length - 1) && reason.getText().toString().length() == 0) {
						Toast.makeText(context, context.getResources().getString(R.string.REPORT_EMPTY_REASON), Toast.LENGTH_SHORT).show();

					} else {
						// The order is cancelled before the report request is built and regardless
						// of how that request turns out.
						context.cancelOrder(orderid);
						dialog.dismiss();

						List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
						params.add(new Pair<String, String>("token", SessionManager.userToken));
						params.add(new Pair<String, String>("orderId", "" + orderid));
						// The pre-increment turns the 0-based checked position into the 1-based id
						// the server expects. For example, the third reason at index 2 is sent as
						// "3".
						params.add(new Pair<String, String>("id", "" + ++selected));
						params.add(new Pair<String, String>("comment", boxMessage));

						// The completion callback is empty, so the report's outcome causes no
						// change on screen.
						new JSONReader("https://app.company.example/api/client-abuses-add.php", params, new JSONReader.OnCompleteListener() {

							@Override
							public void onComplete(JSONObject json, boolean parsingSuccesfull) {

							}
						});
					}
				}
			});
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Confirms leaving the app. OK dismisses the dialog and then calls exit on the main activity.
	 * Cancel only closes it.
	 */
	public static void alertExit(final ClientTaxiClient context) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setMessage(context.getString(R.string.EXIT_WARN));
			builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					context.exit();
				}
			});
			builder.setNegativeButton(context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Shown when an action needs a signed-in user. The Login button closes the dialog and hands
	 * navigation to the activity's goToLogin.
	 */
	public static void alertLogin(final ClientTaxiClient context) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(context.getString(R.string.NOT_LOGGED_WARN));
			builder.setMessage(context.getString(R.string.NOT_LOGGED_MSG));
			builder.setPositiveButton(context.getString(R.string.LOGIN), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					context.goToLogin();
				}
			});
			builder.setNegativeButton(context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Confirms cancelling an order. Yes does not cancel directly; it opens the report-reason
	 * chooser, so the order is cancelled only if that second dialog is submitted. The dialog is
	 * not cancelable, so back cannot close it and the user must press one of the two buttons.
	 */
	public static void alertCancelOrder(final ClientTaxiClient context, final int id_order) {
		// The second resource string is wrapped in bold tags and joined to the first with a line
		// break. Html.fromHtml turns that markup into styled text for the message.
		String spannableMsg = context.getResources().getString(R.string.C_CANCEL_ORDER_MSG_CHECK) + "<br/><b>" + context.getResources().getString(R.string.C_CANCEL_ORDER_MSG) + "</b>";

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setCancelable(false);
			builder.setTitle(context.getResources().getString(R.string.C_CANCEL_ORDER_TITLE));
			builder.setMessage(Html.fromHtml(spannableMsg));
			builder.setPositiveButton(context.getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					chooseReasonReportDriver(context, id_order);
				}
			});
			builder.setNegativeButton(context.getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}

	}

	/**
	 * Asks whether to place an additional booking. Yes sends the order request through the
	 * activity and No just closes. Back is disabled by the non-cancelable setting.
	 */
	public static void furtherBook(final ClientTaxiClient context) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setCancelable(false);
			builder.setTitle(context.getResources().getString(R.string.FURTHER_BOOKING));
			builder.setMessage(context.getResources().getString(R.string.C_FURTHER_BOOK_MSG));
			builder.setPositiveButton(context.getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					context.sendOrderRequest();
				}
			});
			builder.setNegativeButton(context.getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Tells the user there is no internet connection. Unlike most helpers here, it has no
	 * BadTokenException handler, so a failure to show the dialog is thrown to the caller. Android
	 * can only show a dialog from a context that has an activity window token, so passing a
	 * non-activity context makes show throw.
	 */
	public static void showNoNetworkAlert(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
		builder.setTitle(context.getString(R.string.NET_NO_INTERNET));
		builder.setMessage(context.getString(R.string.NET_NO_INTERNET_TEXT));
		builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Prompts only when both the GPS and network location providers are off; if either one is on,
	 * nothing is shown. The Settings button opens the system location settings and then calls
	 * initLocation at once, because startActivity returns without waiting for the user to come
	 * back.
	 */
	public static void showLocationCheckAlert(final ClientTaxiClient context) {

		try {
			Log.d("verifyAccesLocationEnabled");
			final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

			// Example: with GPS off and network on, the expression inside the parentheses is true,
			// so its negation is false and no dialog appears.
			if (!(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
				Log.d("verifyAccesLocationEnabled!gps  !network");
				AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
				builder.setTitle(context.getString(R.string.LOCATION_SERVICES_DISABLED_TITLE));
				builder.setMessage(context.getString(R.string.LOCATION_SERVICES_DISABLED_MSG));
				builder.setPositiveButton(context.getString(R.string.ACTION_SETTINGS), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						context.initLocation();
					}
				});
				builder.setNegativeButton(context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

					}
				});
				builder.create().show();
			}
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Announces a new app version. OK launches the update screen and Cancel only closes.
	 * setCancelable(false) stops back from dismissing it, and the given context must be able to
	 * both host a dialog and start activities.
	 */
	public static void showUpdateAlert(final Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(context.getString(R.string.APPUP_NEW_VERS));
			builder.setCancelable(false);
			builder.setMessage(context.getString(R.string.APPUP_UPDATE_MSG));
			builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					context.startActivity(new Intent(context, ApplicationUpdateActivity.class));
				}
			});
			builder.setNegativeButton(context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Shown when no driver was found, using a custom layout with its own accept and cancel
	 * buttons. Those are ordinary views, not dialog buttons, so each handler dismisses the dialog
	 * itself before calling retryOrder or cancelOrder on the activity. The dialog is not
	 * cancelable, so one of these two handlers always decides what happens.
	 */
	public static void noTaxiFoundAlert(final ChooseDriverActivity context) {
		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			final View dialogView = LayoutInflater.from(context).inflate(R.layout.alert_retry_order, null, false);
			final Button acceptButton = (Button) dialogView.findViewById(R.id.btn_accept);
			final Button cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
			builder.setView(dialogView);
			builder.setCancelable(false);

			// The dialog is created before the listeners are attached so that they can capture it
			// and dismiss it.
			final Dialog dialog = builder.create();
			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					context.retryOrder();
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					context.cancelOrder();
				}
			});
			dialog.show();

		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Asks the user to confirm switching the app language. The english flag picks one of two
	 * resource sets for the title and message, and the message formats languageName into its
	 * placeholder. Only OK calls changeLang with the given code; Cancel and back just close the
	 * dialog.
	 */
	public static void changeLanguageAlert(final ChooseLanguageActivity context, boolean english, String languageName, final String languageCode) {
		try {
			String message = null;
			String title = null;
			if (english) {
				message = String.format(context.getString(R.string.CHANGE_LANGUAGE_MSG_EN), languageName);
				title = context.getString(R.string.CHANGE_LANGUAGE_TITLE_EN);
			} else {
				message = String.format(context.getString(R.string.CHANGE_LANGUAGE_MSG_MG), languageName);
				title = context.getString(R.string.CHANGE_LANGUAGE_TITLE_MG);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					context.changeLang(languageCode);
				}
			}).create();
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}


	/**
	 * Confirms deleting a saved address; on confirm it posts the token and the address id to the
	 * delete endpoint. The caller's listener is called only when the response parses, and always
	 * with a null object and true. A request that fails or returns unparsable data produces no
	 * callback.
	 */
	public static void deleteAddressAlert(ClientAddresses context, final Addresses address, final JSONReader.OnCompleteListener onCompleteListener) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(context.getString(R.string.alert_delete_address_title));
			// The message appends the address's city, a comma, its street and its number, so those
			// fields appear in the prompt exactly as stored.
			builder.setMessage(context.getString(R.string.alert_delete_address_message) + " " + address.city + " ," + address.street + " " + address.nr);
			builder.setPositiveButton(context.getString(R.string.alert_delete_btn), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int id) {
					dialog.dismiss();
					List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
					params.add(new Pair<String, String>("token", SessionManager.userToken));
					params.add(new Pair<String, String>("id", "" + address.id));
					new JSONReader("https://app.company.example/api/client-address-delete.php", params, new JSONReader.OnCompleteListener() {

						@Override
						public void onComplete(JSONObject json, boolean parsingSuccesfull) {
							if (parsingSuccesfull) {
								onCompleteListener.onComplete(null, true);
							}
						}
					});
				}
			});
			builder.setNegativeButton(context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			// The dialog is non-cancelable, so the user must choose Delete or Cancel; back does
			// nothing.
			builder.setCancelable(false);
			AlertDialog alert = builder.create();
			alert.show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}


	/**
	 * Confirms removing a driver by sending the driver id with "fav" set to -1. As in the other
	 * delete helpers, the listener fires only when the response parses, with null and true.
	 */
	public static void deleteDriverAlert(ClientDrivers context, final Driver driver, final JSONReader.OnCompleteListener onCompleteListener) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setMessage(context.getResources().getString(R.string.C_DEL_DRIVER));
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int id) {

					List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
					params.add(new Pair<String, String>("token", SessionManager.userToken));
					params.add(new Pair<String, String>("id", "" + driver.id));
					params.add(new Pair<String, String>("fav", "-1"));
					dialog.dismiss();
					new JSONReader("https://app.company.example/api/client-fav-driver-add.php", params, new JSONReader.OnCompleteListener() {

						@Override
						public void onComplete(JSONObject json, boolean parsingSuccesfull) {
							if (parsingSuccesfull) {
								onCompleteListener.onComplete(null, true);
							}
						}
					});
				}
			});
			builder.setNegativeButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Runs the same confirm-then-request flow for an order: it shows the order's address in the
	 * prompt and posts the order id. It accepts any Activity, not one specific screen type.
	 */
	public static void deleteOrderAlert(final Activity context, final Order order, final JSONReader.OnCompleteListener onCompleteListener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(context.getString(R.string.alert_delete_order_title));
			builder.setMessage(context.getString(R.string.alert_delete_order_message) + " " + order.address);
			builder.setPositiveButton(context.getString(R.string.alert_delete_btn), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int id) {
					dialog.dismiss();
					List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
					params.add(new Pair<String, String>("token", SessionManager.userToken));
					params.add(new Pair<String, String>("id", "" + order.id));
					new JSONReader("https://app.company.example/api/client-order-delete.php", params, new JSONReader.OnCompleteListener() {

						@Override
						public void onComplete(JSONObject json, boolean parsingSuccesfull) {
							if (parsingSuccesfull) {
								onCompleteListener.onComplete(null, true);
							}
						}
					});
				}
			});
			builder.setNegativeButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}

	}

	/**
	 * Runs the confirm-then-request flow for a preorder, quoting its address and number in the
	 * prompt. The listener is notified only when the delete response parses.
	 */
	public static void deletePreorder(final Activity context, final Preorder preorder, final JSONReader.OnCompleteListener onCompleteListener) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(context.getString(R.string.alert_delete_preorder_title));
			builder.setMessage(context.getString(R.string.alert_delete_preorder_message) + " " + preorder.address + " " + preorder.nr);
			builder.setPositiveButton(context.getString(R.string.alert_delete_btn), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int id) {
					dialog.dismiss();
					List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
					params.add(new Pair<String, String>("token", SessionManager.userToken));
					params.add(new Pair<String, String>("id", "" + preorder.id));
					new JSONReader("https://app.company.example/api/client-preorder-delete.php", params, new JSONReader.OnCompleteListener() {

						@Override
						public void onComplete(JSONObject json, boolean parsingSuccesfull) {
							if (parsingSuccesfull) {
								onCompleteListener.onComplete(null, true);
							}
						}
					});
				}
			});
			builder.setNegativeButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}


	/**
	 * During registration, reports that the email is already registered when email is true, and
	 * otherwise that the phone number is. Login dismisses the dialog and signals the listener with
	 * null and true so the caller can move to sign-in. Cancel and back give no callback at all.
	 */
	public static void clientRegisterErrorAlert(ClientRegisterActivity context, boolean email, final JSONReader.OnCompleteListener onCompleteListener) {

		try {
			String title = "";
			String message = "";
			if (email) {
				title = context.getString(R.string.email_exists_title);
				message = context.getString(R.string.email_exists_msg);
			} else {
				title = context.getString(R.string.phone_nr_exists_title);
				message = context.getString(R.string.phone_nr_exists_msg);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setNegativeButton(context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

				}
			});
			builder.setPositiveButton(context.getString(R.string.LOGIN), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onCompleteListener.onComplete(null, true);
				}
			}).create();
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Asks the user to turn on GPS when the GPS provider is disabled. An enabled network provider
	 * does not count here, unlike in showLocationCheckAlert. The shared flag makes later calls
	 * return at once while the prompt is showing. The dialog is non-cancelable, so one of its two
	 * buttons is what clears the flag.
	 */
	public static void enableGPS(final ClientTaxiClient context) {

		try {
			// Returning here stops a second prompt from stacking over the first while it is still
			// visible.
			if (requestGPS) {//second request
				return;
			}

			Log.d("no location");

			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(context.getString(R.string.GPS_STATUS));
			builder.setMessage(context.getString(R.string.GPS_INFO));
			builder.setCancelable(false);

			builder.setPositiveButton(context.getString(R.string.CONTINUE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					requestGPS = false;
					// Starting the settings screen throws if no activity handles the intent. That
					// error is only logged, and the flag has already been cleared by then.
					try {

						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						context.startActivity(intent);
					} catch (Exception err) {
						Log.printStackTrace(err);
					}
				}
			});

			builder.setNegativeButton(context.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					requestGPS = false;
				}
			});

			// The builder is prepared first but the provider is checked last. If GPS is already
			// on, the dialog is never created and the flag stays false.
			final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				AlertDialog alert = builder.create();
				alert.show();
				// The flag is raised only after show returns. If show throws BadTokenException,
				// the flag stays false and the next call can try again.
				requestGPS = true;
			}

		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Tells the user they are banned, passing time as the format argument of the resource string.
	 */
	public static void bannedAlert(ClientTaxiClient context, String time) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setMessage(context.getString(R.string.you_are_banned, time));
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Asks the client to confirm pickup, with the taxi text as the title. OK reveals the
	 * cost-control button on the main screen. The dialog cannot be cancelled, so either OK or the
	 * report button decides what happens.
	 */
	public static void pickupAlert(final ClientTaxiClient context, final String taxi, final int id_order) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setMessage(context.getResources().getString(R.string.C_PICKUP_CONFIRM));
			builder.setCancelable(false);
			builder.setTitle(taxi);
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.d("report driver");
					dialog.dismiss();
					context.showCostControlButton();
				}
			});

			// Reporting only does real work when connected to the base company server. There the
			// button opens the reason chooser, and submitting that chooser also cancels the order.
			// On any other server, the same label only closes the dialog.
			if (ServerUtils.getInstance().connectedTo == ServerUtils.BASE_COMPANY) {
				builder.setNegativeButton(context.getResources().getString(R.string.REPORT_REPORT_DRIVER), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.d("report driver");
						// No explicit dismiss is needed here, because an AlertDialog button closes
						// its dialog once this listener returns.
						chooseReasonReportDriver(context, id_order);
					}
				});
			} else {
				builder.setNegativeButton(context.getResources().getString(R.string.REPORT_REPORT_DRIVER), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
			}

			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Shown when the stored phone number is not yet validated; the number is formatted into the
	 * message.
	 */
	public static void invalidPhoneAlert(final ClientTaxiClient context) {
		try {
			String message = String.format(context.getResources().getString(R.string.C_PHONE_NOT_VALIDATED), SessionManager.phoneNr);
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setMessage(message);

			builder.setPositiveButton(context.getResources().getString(R.string.C_VALIDATE_VALIDATE), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					Intent validateIntent = new Intent(context, ClientValidateActivity.class);
					validateIntent.putExtra("phone_number", SessionManager.phoneNr);
					context.skipOnStartRecenter = true;
					// The validation screen gets the phone number as an extra, and the activity's
					// skipOnStartRecenter flag is set to true before launch. The result comes back
					// to this activity under request code 117, which its result handling must
					// match.
					context.startActivityForResult(validateIntent, 117);
				}
			});

			builder.setNegativeButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Tells the user a buzz has arrived, with a title built from the driver name in the chat-from
	 * format. Concatenating with an empty string turns a null name into the text "null" instead of
	 * failing. The dialog is non-cancelable, so only OK closes it.
	 */
	public static void processBuzzAlert(ClientTaxiClient context, String driverName) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(String.format(context.getResources().getString(R.string.CHAT_TITLE_FROM), "" + driverName));
			builder.setCancelable(false);
			builder.setMessage(context.getResources().getString(R.string.BUZZ_ARRIVED));
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).create();
			AlertDialog alert = builder.create();
			alert.show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Shows a title and message supplied by the caller. The OK listener is empty, but the dialog
	 * still closes because AlertDialog dismisses itself after a button listener runs. It is not
	 * cancelable, so OK is the only way out.
	 */
	public static void processLateAlert(ClientTaxiClient context, String title, String message) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(title);
			builder.setCancelable(false);
			builder.setMessage(message);
			builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Shows the taxi text as the message. OK closes the dialog, and Report opens the reason
	 * chooser for the order; submitting that chooser cancels the order.
	 */
	public static void processDriverNotPresent(final ClientTaxiClient context, String taxi, final int id_order) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setMessage(taxi);
			builder.setCancelable(false);
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(context.getResources().getString(R.string.REPORT_REPORT_DRIVER), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					chooseReasonReportDriver(context, id_order);
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Summarises price, distance and time, formatting each value into its own resource string. The
	 * three results are joined with newline characters, so each value gets its own line.
	 */
	public static void costControlAlert(final ClientTaxiClient context, double price, double distance, double time) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			String message = context.getString(R.string.cost_control_price, price) + "\n";
			message += context.getString(R.string.cost_control_distance, distance) + "\n";
			message += context.getString(R.string.cost_control_time, time);
			builder.setMessage(message);
			builder.setTitle(context.getString(R.string.cost_control));
			builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Stores the partner name that the chat dialogs use until the next call. It does not change
	 * the title of a dialog already on screen.
	 */
	public static void setChatName(String name) {
		chatName = name;
	}

	/**
	 * Handles an incoming chat message. It plays a sound, may post a system notification, and then
	 * shows the text in a non-cancelable dialog. Reply closes that dialog and opens the compose
	 * dialog for the same order; OK only closes it.
	 */
	public static void receiveChatMessage(final ClientTaxiClient context, final int id_order, String message) {

		try {
			SoundManager.playNotificationMessage(context);
			String title = String.format(context.getResources().getString(R.string.CHAT_TITLE_FROM), chatName);
			// The notification is posted only when the activity's notification controller has
			// onNotifications set. The dialog is shown either way.
			if (context.notificationController.onNotifications)
				context.notificationController.chatNotification(id_order, chatName, context);
			// A message equal to CALL_ME_REQUEST, compared without regard to case, is not shown as
			// received. It is replaced by the localized PLEASE_CALL string.
			if (message.equalsIgnoreCase("CALL_ME_REQUEST")) {
				message = context.getString(R.string.PLEASE_CALL);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(context.getResources().getString(R.string.CHAT_REPLY), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					AlertManager.sendChatMessage(context, id_order);
				}
			});

			builder.setNegativeButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Shows a compose box for replying to the order's chat partner and sends non-empty text over
	 * the server connection. The keyboard is requested on the field and through the window's soft
	 * input mode. It is hidden again on Cancel or after a send.
	 */
	public static void sendChatMessage(final ClientTaxiClient context, final int id_order) {
		final InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		try {
			final EditText message = new EditText(context);
			message.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			message.setGravity(Gravity.TOP);

			inputManager.showSoftInput(message, InputMethodManager.SHOW_IMPLICIT);

			String title = String.format(context.getResources().getString(R.string.CHAT_TITLE_TO), chatName);

			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(title);
			builder.setView(message);

			builder.setPositiveButton(context.getResources().getString(R.string.CHAT_SEND), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// This is a placeholder. The listener installed in onShow replaces it, so
					// pressing Send with an empty field cannot close the dialog.
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(context.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					inputManager.hideSoftInputFromWindow(message.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			});
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();

			// replace the positive button handler so an empty message keeps the dialog open
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {

					// getButton returns the button only once the dialog is shown, which is why
					// this code runs in onShow instead of right after create.
					Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							String text = message.getText().toString();
							// Only a non-empty field is sent, and whitespace counts as content, so
							// a single space is sent. An empty field shows the not-acknowledged
							// toast and keeps the dialog open.
							if (text.length() > 0) {
								Toast.makeText(context, context.getResources().getString(R.string.CHAT_ACK), Toast.LENGTH_SHORT).show();

								inputManager.hideSoftInputFromWindow(message.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

								// MessageFactory wraps the text with the order id, and the result
								// is pushed over the shared ServerUtils connection. The
								// acknowledgement toast has already been shown by this point,
								// without waiting for any reply.
								ServerUtils.getInstance().sendTextMessage(MessageFactory.sendChatMessage(id_order, text));
								dialog.dismiss();
							} else {
								Toast.makeText(context, context.getResources().getString(R.string.CHAT_NACK), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});

			// The soft input mode has to be set before show, and getWindow can return null, hence
			// the check.
			Window window = dialog.getWindow();
			if (window != null) {
				window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			dialog.show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Non-cancelable notice that a rating needs stars. The empty OK listener still closes the
	 * dialog, because dialog buttons dismiss after their listener runs.
	 */
	public static void noStarsNoRating(Activity context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setCancelable(false);
			builder.setMessage(context.getResources().getString(R.string.NO_STARS_NO_RATING));
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Non-cancelable notice with the FAV_SELECT text; pressing OK closes it.
	 */
	public static void favSelectedAlert(Activity context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setCancelable(false);
			builder.setMessage(context.getResources().getString(R.string.FAV_SELECT));
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Non-cancelable notice with the BLOCK_SELECT text; pressing OK closes it.
	 */
	public static void blockSelectedAlert(Activity context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setCancelable(false);
			builder.setMessage(context.getResources().getString(R.string.BLOCK_SELECT));
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Shows the taxi text and returns the dialog so the caller can dismiss it later. If the window
	 * token is invalid it returns null, so callers must check for null.
	 */
	public static AlertDialog alertOneMinute(Activity context, String taxi) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setCancelable(true);
			builder.setMessage(taxi);
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			// This later setCancelable(false) overrides the earlier true, so back does not close
			// the dialog and only OK does.
			builder.setCancelable(false);
			AlertDialog alert = builder.create();
			alert.show();
			return alert;
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
			return null;
		}
	}

	/**
	 * Works like alertOneMinute: a non-cancelable notice whose dialog is returned so the caller
	 * can dismiss it, or null when the window is gone.
	 */
	public static AlertDialog alertArrived(Activity context, String taxi) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setCancelable(false);
			builder.setMessage(taxi);
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return alert;
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
			return null;
		}
	}

	/**
	 * Tells the user the booking limit is reached. The maximum is turned into a string and
	 * formatted into the message, so 3 appears as "3". The final setCancelable(false) wins over
	 * the earlier true, so back does not close the dialog.
	 */
	public static void alertMaximumLimit(Activity context, int maximum_order_number) {

		String message = String.format(context.getResources().getString(R.string.C_FURTHERBOOK_LIMIT_MSG), "" + maximum_order_number);
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setCancelable(true);
			builder.setTitle(context.getResources().getString(R.string.C_FURTHERBOOK_LIMIT_TITLE));
			builder.setMessage(message);
			builder.setPositiveButton(context.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).create();
			builder.setCancelable(false);
			AlertDialog alert = builder.create();
			alert.show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Shows an estimated cost by formatting the double into the cost_value pattern with
	 * String.format. OK and back both just close the dialog.
	 */
	public static void costEstimateAdvance(final Activity context, double cost) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(context.getString(R.string.cost_control_title));
			builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setMessage(String.format(context.getString(R.string.cost_value), cost));
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}

	}

	/**
	 * Tells the user the chosen preorder date is not accepted; OK closes the dialog.
	 */
	public static void alertDateError(final Activity context) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setMessage(context.getString(R.string.alert_preorder_date_error));
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Confirms that a preorder was saved. Only the OK button calls placeOrderDismiss on the
	 * activity, so closing with back skips that call.
	 */
	public static void alertPreorderOk(final ClientTaxiClient context) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					context.placeOrderDismiss();
				}
			});
			builder.setMessage(context.getString(R.string.alert_preorder_save_success));
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Tells the user the preorder could not be saved; OK only closes the dialog.
	 */
	public static void alertPreorderError(final ClientTaxiClient context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setMessage(context.getString(R.string.alert_preorder_save_error));
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Shows a fixed message written directly in the code rather than taken from a string resource,
	 * so it does not follow the app's locale.
	 */
	public static void alertThankYou(Context context) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.setMessage("Vă mulțumim pentru feedback");
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}


	/**
	 * Lets the user tick service types and reports them to the listener as a bit mask under the
	 * key "premium". The ticks are stored on the ServiceType objects in the shared ServerData
	 * list, so they are still set the next time this dialog opens. Cancel reports null and false.
	 */
	public static void selectServiceType(final ClientTaxiClient context, final JSONReader.OnCompleteListener onCompleteListener) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			View view = LayoutInflater.from(context).inflate(R.layout.alert_service_type, null, false);
			builder.setView(view);
			builder.setCancelable(false);
			final ListView listView = (ListView) view.findViewById(R.id.listView);
			Button accetpButton = (Button) view.findViewById(R.id.btn_accept);
			Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
			final ArrayList<ServiceType> services = ServerData.getInstance().serviceTypes;
			// No service data is loaded, so the listener gets the default mask 1 with true. The
			// method returns before the adapter and dialog are built.
			if (services == null) {
				JSONObject json = new JSONObject();
				try {
					json.put("premium", 1);
				} catch (JSONException err) {
					Log.printStackTrace(err);
				}
				onCompleteListener.onComplete(json, true);
				return;
			}


			final ServiceTypeAdapter adapter = new ServiceTypeAdapter(context, services);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
					// Toggles the tapped entry in place and refreshes the list so the new checked
					// state is drawn.
					services.get(position).isChecked = !services.get(position).isChecked;
					adapter.notifyDataSetChanged();
				}
			});

			listView.setAdapter(adapter);


			final AlertDialog dialog = builder.create();
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onCompleteListener.onComplete(null, false);
				}
			});
			accetpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// each checked service sets the bit at its id
					int mask = 0;
					for (ServiceType serviceType : services) {
						if (serviceType.isChecked) {
							// Math.pow returns a double, and the compound assignment casts the sum
							// back to int. Example: with ids 0 and 2 checked, the mask is 1 + 4 =
							// 5. Ids must be distinct for the sum to form a proper mask, since a
							// repeated id would carry into the next bit.
							mask += Math.pow(2, serviceType.id);
						}
					}

					// With nothing checked the mask stays 0, so a toast asks for at least one
					// choice and the dialog stays open.
					if (mask > 0) {
						dialog.dismiss();
						Log.d("Service bitMask: " + mask);
						JSONObject json = new JSONObject();
						try {
							json.put("premium", mask);
						} catch (JSONException err) {
							Log.printStackTrace(err);
						}
						onCompleteListener.onComplete(json, true);
					} else {
						Toast.makeText(context, "Selectati cel putin o optiune", Toast.LENGTH_SHORT).show();
					}
				}
			});
			// The listeners are attached even when the dialog is skipped. With zero or one
			// service, the caller gets the default mask 1 with true, whatever that single entry's
			// id is.
			if (services.size() <= 1) {

				JSONObject json = new JSONObject();
				try {
					json.put("premium", 1);
				} catch (JSONException err) {
					Log.printStackTrace(err);
				}
				onCompleteListener.onComplete(json, true);
			} else {
				dialog.show();
			}

		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Asks the user to accept or decline, with a never-ask checkbox in the layout. Accept and
	 * Cancel report true or false to the listener and also store that answer through
	 * SessionManager. Back or an outside tap reports false without storing any answer.
	 */
	public static void alertSwitchCompany(final Activity context, final JSONReader.OnCompleteListener onCompleteListener) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			View view = LayoutInflater.from(context).inflate(R.layout.alert_extend_search, null, false);
			builder.setView(view);
			final AlertDialog dialog = builder.create();
			Button btnAccept = (Button) view.findViewById(R.id.btn_accept);
			Button btnCacnel = (Button) view.findViewById(R.id.btn_cancel);
			CheckBox cb = (CheckBox) view.findViewById(R.id.neverAsk);
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The checkbox state is saved the moment it changes, independently of which
					// button is pressed later.
					SessionManager.getInstance(context).saveNeverAsk(isChecked);
				}
			});
			btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is called before dismiss. dismiss does not fire the cancel
					// listener, so each button produces exactly one callback.
					onCompleteListener.onComplete(null, true);
					dialog.dismiss();
					SessionManager.getInstance(context).saveNeverAskAnswer(true);
				}
			});

			btnCacnel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onCompleteListener.onComplete(null, false);
					dialog.dismiss();
					SessionManager.getInstance(context).saveNeverAskAnswer(false);
				}
			});
			// Back or a tap outside declines, as Cancel does, but keeps no answer.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					onCompleteListener.onComplete(null, false);
				}
			});
			dialog.show();
		} catch (BadTokenException err) {
			// If the dialog cannot be shown, the listener still receives false, so a caller
			// waiting on it can continue.
			onCompleteListener.onComplete(null, false);
			Log.printStackTrace(err);
		}
	}

	/**
	 * Shows a caller-supplied error text under the app name title; OK or back closes it.
	 */
	public static void alertParse(ClientTaxiClient context, String parseError) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(context.getString(R.string.APP_NAME));
			builder.setMessage(parseError);
			builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Shows a fixed error message written in the code. Both OK and a cancel by back or an outside
	 * tap report true to the listener, so the caller continues the same way however the dialog is
	 * closed.
	 */
	public static void alertError(Context context, final JSONReader.OnCompleteListener onCompleteListener) {

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			builder.setTitle(context.getString(R.string.APP_NAME));
			builder.setMessage("Ne pare rau, a aparut o eroare. Va rugam replasati comanda");
			builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					onCompleteListener.onComplete(null, true);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onCompleteListener.onComplete(null, true);
				}
			});
			builder.create().show();
		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Asks the user to accept an extra cost, reporting true to the listener on accept and false on
	 * the cancel button.
	 */
	public static void alertStartAparat(final Activity context, int value, final JSONReader.OnCompleteListener onCompleteListener) {

		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			View view = LayoutInflater.from(context).inflate(R.layout.alert_start_aparat, null, false);
			builder.setView(view);
			final AlertDialog dialog = builder.create();
			Button btnAccept = (Button) view.findViewById(R.id.btn_accept);
			Button btnCacnel = (Button) view.findViewById(R.id.btn_cancel);
			TextView textView = (TextView) view.findViewById(R.id.text);
			String undeterminedText = context.getString(R.string.alert_extra_cost_undetermined);
			// A value above zero is formatted into the determined-cost text; for example, 15 fills
			// that string's placeholder. Zero or a negative value shows the undetermined text
			// instead.
			String text = value > 0 ? String.format(context.getString(R.string.alert_extra_cost_determined), value) : undeterminedText;
			textView.setText(text);


			btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onCompleteListener.onComplete(null, true);
				}
			});

			btnCacnel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onCompleteListener.onComplete(null, false);
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Back or an outside tap also reports false, but with an empty JSONObject
					// instead of null, which lets a caller tell it apart from the cancel button.
					onCompleteListener.onComplete(new JSONObject(), false);
				}
			});


			dialog.show();


		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}

	/**
	 * Keeps the terms dialog up until the user accepts or refuses. Cancelling is disabled on both
	 * the builder and the dialog, and outside touches are off too, so only the accept and cancel
	 * buttons close it, reporting true or false. The read button opens the terms in a web page
	 * screen without dismissing, so the dialog is still there when the user returns.
	 */
	public static void alertGdpr(final Activity context, final JSONReader.OnCompleteListener onCompleteListener) {

		try {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogTheme);
			View view = LayoutInflater.from(context).inflate(R.layout.alert_gdpr, null, false);
			builder.setView(view);
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			Button accept = (Button) view.findViewById(R.id.btn_accept);
			Button cancel = (Button) view.findViewById(R.id.btn_cancel);
			Button read = (Button) view.findViewById(R.id.btn_read);

			read.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, WebPageActivity.class);
					intent.putExtra("url", "https://app.company.example/api/terms-get.php");
					intent.putExtra("header", context.getString(R.string.TERMS_AND_CONDITIONS));
					context.startActivity(intent);
				}
			});

			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onCompleteListener.onComplete(null, true);
				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onCompleteListener.onComplete(null, false);
				}
			});
			dialog.show();

		} catch (BadTokenException err) {
			Log.printStackTrace(err);
		}
	}
}
