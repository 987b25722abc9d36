/*
 * Hosts a WebView that loads the URL passed in the intent's "url" extra and intercepts its
 * navigation. URLs starting with "ebhp" carry a URL-encoded JSON command. A "pay" command with
 * status 0 goes to Alipay (payfrom 3) or WeChat Pay (payfrom 9), and a "calendar" command opens
 * TableDetailActivity. Other URLs load in the same view. Alipay runs on a worker thread and
 * finishes the activity with RESULT_OK or RESULT_CANCELED according to the brace-delimited status
 * it reads from the result.
 */
package com.melmedex.ebanhui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.PayTask;
import com.melmedex.ebanhui.R;
import com.melmedex.ebanhui.util.LOG;
import com.melmedex.ebanhui.util.SettingHelper;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends Activity
{
	/**
	 * Assigned in onCreate to the most recently created instance, so other classes can reach it
	 * through getWebActivity.
	 */
	private static WebActivity	webActivity;

	public static WebActivity getWebActivity()
	{
		return webActivity;
	}

	/**
	 * The code is handed back to whichever activity started this one for a result.
	 */
	public void finishWithResult(int resultCode)
	{
		this.setResult(resultCode);
		this.finish();
	}

	WebView	webView;

	IWXAPI	iwxapi;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		WebActivity.webActivity = this;

		// Created and registered on each onCreate; wxpay sends its requests through this handle.
		iwxapi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", false);
		iwxapi.registerApp("WECHAT_APP_ID");

		webView = (WebView) findViewById(R.id.web);
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(true);
		setting.setBuiltInZoomControls(true);
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Stays false for ordinary URLs, which are loaded explicitly into this same view.
				boolean isHandle = false;
				LOG.D("ebhp", url);

				if (url.substring(0, 4).equals("ebhp"))
				{
					// Decoding turns the percent-escaped JSON back into text, e.g.
					// "%7B%22method%22" becomes "{"method"".
					String realUrl = URLDecoder.decode(url);
					LOG.D("realUrl", realUrl);

					try
					{
						// the JSON payload follows the "ebhp://" prefix
						JSONObject jObject = new JSONObject(realUrl.substring(7));

						String method = jObject.getString("method");
						if (method.equals("pay"))
						{
							// Payment starts only when status is 0; a payfrom other than 3 or 9 is
							// ignored.
							if (jObject.getInt("status") == 0)
							{
								switch (jObject.getInt("payfrom"))
								{
								case 3:
									alipay(jObject);
									break;
								case 9:
									wxpay(jObject);
									break;
								default:
									break;
								}
							}

						}
						if (method.equals("calendar"))
						{
							Intent intent = new Intent(WebActivity.this, TableDetailActivity.class);
							// Each extra is read with getString, so a missing key throws and no
							// screen opens.
							intent.putExtra("type", jObject.getString("type"));
							intent.putExtra("d", jObject.getString("d"));
							intent.putExtra("rid", jObject.getString("rid"));
							startActivity(intent);
						}
					} catch (JSONException e)
					{
						// Bad JSON or a missing key is only logged; the URL still counts as
						// handled.
						e.printStackTrace();
					}

					isHandle = true;
				} else
				{
					view.loadUrl(url);
				}

				return isHandle;
			}

		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		// Back first walks the page history; only when none remains does the default handling
		// apply.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			result = true;
		} else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void wxpay(JSONObject jObject)
	{
		try
		{
			LOG.D("wxpay", jObject.toString());

			// Every field except packageValue is copied from the JSON the page sent; packageValue
			// is a fixed string.
			PayReq pr = new PayReq();
			pr.appId = jObject.getString("appid");
			pr.partnerId = jObject.getString("partnerid");
			pr.prepayId = jObject.getString("prepayid");
			pr.packageValue = "Sign=WXPay";
			pr.nonceStr = jObject.getString("noncestr");
			pr.timeStamp = jObject.getString("timestamp");
			pr.sign = jObject.getString("sign");

			iwxapi.sendReq(pr);

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public void alipay(JSONObject jObject)
	{
		try
		{
			// Builds orderInfo&sign="<URL-encoded sign>"&sign_type="RSA"; e.g. orderInfo "a=1" and
			// sign "x+y" give a=1&sign="x%2By"&sign_type="RSA".
			String payInfo = jObject.getString("orderInfo") + "&sign=\"" + URLEncoder.encode(jObject.getString("sign"), "UTF-8") + "\"&" + "sign_type=\"RSA\"";

			final Runnable payRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// PayTask.pay blocks until the payment flow returns, which is why this runs on
					// its own thread.
					PayTask alipay = new PayTask(WebActivity.this);

					String result = alipay.pay(payInfo);

					LOG.D("alipay", result);

					String[] results = readResult(result);
					LOG.D("alipay", results[0] + "|" + results[1] + "|" + results[2] + "|");
					// results[0] holds the status code; 9000 and 8000 both count as success.
					switch (Integer.valueOf(results[0]))
					{
					case 9000:
					case 8000:
						WebActivity.this.setResult(RESULT_OK);
						// A non-empty results[1] means the text in results[2] is shown; otherwise
						// a fixed message is shown.
						if (!results[1].equals(""))
						{
							SettingHelper.showMessage(results[2]);
						} else
						{
							SettingHelper.showMessage("支付完成");
						}
						WebActivity.this.finish();
						break;
					default:
						// Any other status cancels, and the results[1] text is shown when present.
						WebActivity.this.setResult(RESULT_CANCELED);
						if (!results[1].equals(""))
						{
							SettingHelper.showMessage(results[1]);
						}
						WebActivity.this.finish();
						break;
					}
				}
			};
			Thread payThread = new Thread(payRunnable);
			payThread.start();

		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// collects the values enclosed in braces of the pay result, in order
	public String[] readResult(String payresult)
	{
		// Fixed at three slots; a slot stays null if fewer brace pairs appear. E.g.
		// "a={9000};b={};c={ok}" yields ["9000", "", "ok"].
		String[] results = new String[3];
		int index = 0;
		String str = "";
		boolean inBraces = false;

		for (int i = 0; i < payresult.length(); i++)
		{
			char ch = payresult.charAt(i);
			if (inBraces)
			{
				str += ch;
			}

			if (ch == '{')
			{
				inBraces = true;
			}
			if (ch == '}')
			{
				inBraces = false;
				str = str.substring(0, str.length() - 1);

				results[index] = str;
				index++;
				str = "";
			}

		}
		return results;
	}
}
