/*
 * Builds the app's themed dialogs: plain and HTML messages, a pay-method picker, update prompts,
 * and rich dialogs driven by a JSON config. Each builder wraps the context in a dialog theme,
 * creates an AlertDialog, and fills and shows it only when ServiceClient says the context is
 * alive; most builders also require that the app is not in the background. When a check fails, the
 * caller gets back a dialog that was created but never shown. Button taps report back in one of
 * three ways: by sending a Message to a caller's Handler, by switching pages on the MainViewPager
 * reached through ConnectFragment.activeInstance, or by starting activities. createRichDialog and
 * handleRichDialogButton both pass their numeric action codes to handleDialogAction.
 */
package cn.jiguang.gp.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.jiguang.gp.R;
import cn.jiguang.gp.access.ModuleFlags;
import cn.jiguang.gp.access.ServiceClient;
import cn.jiguang.gp.activities.ConnectActivity;
import cn.jiguang.gp.activities.RechargeActivitiesActivity;
import cn.jiguang.gp.activities.VipInfoActivity;
import cn.jiguang.gp.activities.VpnQuestion;
import cn.jiguang.gp.activities.adapter.MainViewPager;
import cn.jiguang.gp.account.ConnectFragment;
import cn.jiguang.gp.account.RechargeFragment;
import cn.jiguang.gp.account.RechargeWebFragment;
import cn.jiguang.gp.update.ApkDownloadDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so it holds no state between calls. createUpdateDialog, createRichDialog and
 * handleRichDialogButton are instance methods, so they need an object of this class; the other
 * builders are static.
 */
public class DialogFactory
{
  /**
   * Shows a spinner-style loading layout at once, with no alive or background check. The caller
   * keeps the returned dialog and must dismiss it itself.
   */
  public static Dialog createLoadingDialog(Context context, int messageId)
  {
    // Each builder calls show() before calling getWindow().setContentView. AlertDialog installs
    // its own content the first time it is shown, so setting the window content afterwards swaps
    // in the custom layout.
    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Dialog)).create();
    dialog.show();
    Window window = dialog.getWindow();
    // Not cancelable, so neither the back key nor a tap outside the dialog closes it. Only an
    // explicit dismiss() does.
    dialog.setCancelable(false);
    window.setContentView(R.layout.loading_dialog);
    return dialog;
  }

  /**
   * Shows a title and a message, both taken from string resources, with a single button that
   * closes the dialog.
   */
  public static Dialog createCustomDialog(Context context, int titleId, int messageId)
  {
    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Dialog)).create();
    // If the context is gone or the app is in the background, the dialog is returned unshown, so
    // callers always get a non-null Dialog.
    if ((ServiceClient.isContextAlive(context)) && (!ServiceClient.isAppInBackground()))
    {
      dialog.show();
      Window window = dialog.getWindow();
      dialog.setCanceledOnTouchOutside(false);
      dialog.setTitle(titleId);
      window.setContentView(R.layout.customdialog);
      TextView contentText = (TextView)window.findViewById(R.id.customdialog_content);
      contentText.setText(messageId);
      // LinkMovementMethod makes any links in the message tappable. Without it, URL spans in the
      // text would not respond to taps.
      contentText.setMovementMethod(LinkMovementMethod.getInstance());
      window.findViewById(R.id.customdialog_btn).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          if (dialog != null)
            dialog.dismiss();
        }
      });
    }
    return dialog;
  }

  /**
   * Same layout as createCustomDialog, but the button also moves the main pager to page 0 and then
   * fires the click handler of the connect action view in the active ConnectFragment.
   */
  public static Dialog createCustomDialogWithPager(Context context, int titleId, int messageId, final MainViewPager mainViewPager)
  {
    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Dialog)).create();
    if ((ServiceClient.isContextAlive(context)) && (!ServiceClient.isAppInBackground()))
    {
      dialog.show();
      Window window = dialog.getWindow();
      dialog.setCanceledOnTouchOutside(false);
      dialog.setTitle(titleId);
      window.setContentView(R.layout.customdialog);
      TextView contentText = (TextView)window.findViewById(R.id.customdialog_content);
      contentText.setText(messageId);
      contentText.setMovementMethod(LinkMovementMethod.getInstance());
      // The steps run in order: close the dialog, jump to page 0 without animation, then run the
      // click handler of the fragment's view.
      window.findViewById(R.id.customdialog_btn).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          if (dialog != null)
            dialog.dismiss();
          if (mainViewPager != null)
            mainViewPager.setCurrentItem(0, false);
          // When no ConnectFragment is active, the tap only closes the dialog and moves the pager.
          if (ConnectFragment.activeInstance != null)
            ConnectFragment.activeInstance.getView().findViewById(R.id.connect_action_textview).performClick();
        }
      });
    }
    return dialog;
  }

  /**
   * The message body is HTML. When the button is tapped and the HTML contains a fixed marker
   * string, the dialog also moves the pager to page 1 after refreshing whichever recharge fragment
   * is enabled.
   */
  public static Dialog createHtmlTitleDialog(Context context, int titleId, final String html)
  {
    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Dialog)).create();
    if ((ServiceClient.isContextAlive(context)) && (!ServiceClient.isAppInBackground()))
    {
      dialog.show();
      Window window = dialog.getWindow();
      dialog.setCanceledOnTouchOutside(false);
      dialog.setTitle(titleId);
      window.setContentView(R.layout.customdialog);
      TextView contentText = (TextView)window.findViewById(R.id.customdialog_content);
      // Html.fromHtml turns tags into spans. Together with the movement method on the next line,
      // anchor tags become tappable links.
      contentText.setText(Html.fromHtml(html));
      contentText.setMovementMethod(LinkMovementMethod.getInstance());
      window.findViewById(R.id.customdialog_btn).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          if (dialog != null)
            dialog.dismiss();
          // A null html never matches, so the tap then only closes the dialog.
          if ((html != null) && (html.contains("\u8bf7\u5145\u503c")))
          {
            // Finds the pager through the activity of ConnectFragment.activeInstance, so that
            // fragment must be attached whenever the marker matches.
            MainViewPager mainViewPager = (MainViewPager)ConnectFragment.activeInstance.getActivity().findViewById(R.id.maintab_viewpager);
            // The web flag is checked first, so if both flags are on, the web fragment is
            // reloaded. If neither flag is on, the pager stays where it is.
            if (ModuleFlags.isWebRechargeEnabled())
            {
              if (RechargeWebFragment.instance != null)
                RechargeWebFragment.instance.reloadRecharge();
              mainViewPager.setCurrentItem(1, false);
            }
            else if (ModuleFlags.isNativeRechargeEnabled())
            {
              // setForceRefresh is static, but it is only set when a RechargeFragment instance
              // exists.
              if (RechargeFragment.instance != null)
                RechargeFragment.setForceRefresh(true);
              mainViewPager.setCurrentItem(1, false);
            }
          }
        }
      });
    }
    return dialog;
  }

  /**
   * Lists every pay method the server has not disabled, pre-checks the first visible one, and on
   * OK sends the chosen method to the handler as a Message code.
   */
  public static Dialog createChoosePayMethodDialog(Context context, final Handler handler)
  {
    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Dialog)).create();
    if ((ServiceClient.isContextAlive(context)) && (!ServiceClient.isAppInBackground()))
    {
      dialog.show();
      Window window = dialog.getWindow();
      dialog.setCanceledOnTouchOutside(false);
      dialog.setTitle(R.string.vpn_choose_pay_method);
      window.setContentView(R.layout.choosepaydialog);
      // Insertion order decides which visible method is selected first
      final Map<String, RadioButton> radios = new LinkedHashMap<String, RadioButton>();
      // Each radio is stored under a string key. The map later tells which radios are still
      // visible, and the row click handlers look up their own radio through it.
      final RadioButton aliRadio = (RadioButton)window.findViewById(R.id.paymethod_alipay_selected);
      radios.put("aliradio", aliRadio);
      final RadioButton wxRadio = (RadioButton)window.findViewById(R.id.paymethod_wx_selected);
      radios.put("wxradio", wxRadio);
      final RadioButton paypalRadio = (RadioButton)window.findViewById(R.id.paymethod_paypal_selected);
      radios.put("paypalradio", paypalRadio);
      final RadioButton unionPayRadio = (RadioButton)window.findViewById(R.id.paymethod_unionpay_selected);
      radios.put("unionpayradio", unionPayRadio);
      final RadioButton yohntlPayRadio = (RadioButton)window.findViewById(R.id.paymethod_yohntlpay_selected);
      radios.put("yohntlpayradio", yohntlPayRadio);
      final RadioButton shoppingPayRadio = (RadioButton)window.findViewById(R.id.paymethod_shoppingpay_selected);
      radios.put("shoppingpayradio", shoppingPayRadio);
      final RadioButton jdPayRadio = (RadioButton)window.findViewById(R.id.paymethod_jdpay_selected);
      radios.put("jdpayradio", jdPayRadio);
      final RadioButton qqPayRadio = (RadioButton)window.findViewById(R.id.paymethod_qqpay_selected);
      radios.put("qqpayradio", qqPayRadio);
      final RadioButton otherPayRadio = (RadioButton)window.findViewById(R.id.paymethod_otherpay_selected);
      radios.put("otherpayradio", otherPayRadio);
      // The row layouts are the click targets. Tapping anywhere on a row selects that row's radio.
      final LinearLayout aliLayout = (LinearLayout)window.findViewById(R.id.paymethod_alipay);
      final LinearLayout wxLayout = (LinearLayout)window.findViewById(R.id.paymethod_wx);
      final LinearLayout paypalLayout = (LinearLayout)window.findViewById(R.id.paymethod_paypal);
      final LinearLayout unionPayLayout = (LinearLayout)window.findViewById(R.id.paymethod_unionpay);
      final LinearLayout yohntlPayLayout = (LinearLayout)window.findViewById(R.id.paymethod_yohntlpay);
      final LinearLayout shoppingPayLayout = (LinearLayout)window.findViewById(R.id.paymethod_shoppingpay);
      final LinearLayout jdPayLayout = (LinearLayout)window.findViewById(R.id.paymethod_jdpay);
      final LinearLayout qqPayLayout = (LinearLayout)window.findViewById(R.id.paymethod_qqpay);
      final LinearLayout otherPayLayout = (LinearLayout)window.findViewById(R.id.paymethod_otherpay);
      TextView discountText = (TextView)window.findViewById(R.id.paymethod_unionpaydiscount_text);
      // Shows only the text before the first comma of unionPayTitle. For example, "A,B" shows "A",
      // and a title with no comma is shown whole.
      discountText.setText(ServiceClient.unionPayTitle.split(",")[0]);
      // Only the exact status "0" hides a row, its divider and its map entry. Any other value,
      // null included, keeps the row, since "0".equals(null) is false. The same rule applies to
      // each block below.
      if ("0".equals(ServiceClient.aliPayStatus))
      {
        aliLayout.setVisibility(View.GONE);
        window.findViewById(R.id.ali_divider).setVisibility(View.GONE);
        radios.remove("aliradio");
      }
      if ("0".equals(ServiceClient.wxPayStatus))
      {
        wxLayout.setVisibility(View.GONE);
        window.findViewById(R.id.weixin_divider).setVisibility(View.GONE);
        radios.remove("wxradio");
      }
      if ("0".equals(ServiceClient.paypalStatus))
      {
        paypalLayout.setVisibility(View.GONE);
        window.findViewById(R.id.paypal_divider).setVisibility(View.GONE);
        radios.remove("paypalradio");
      }
      if ("0".equals(ServiceClient.unionPayStatus))
      {
        unionPayLayout.setVisibility(View.GONE);
        window.findViewById(R.id.unino_divider).setVisibility(View.GONE);
        radios.remove("unionpayradio");
      }
      if ("0".equals(ServiceClient.yohntlPayStatus))
      {
        yohntlPayLayout.setVisibility(View.GONE);
        window.findViewById(R.id.yohntl_divider).setVisibility(View.GONE);
        radios.remove("yohntlpayradio");
      }
      if ("0".equals(ServiceClient.shoppingPayStatus))
      {
        shoppingPayLayout.setVisibility(View.GONE);
        window.findViewById(R.id.shopping_divider).setVisibility(View.GONE);
        radios.remove("shoppingpayradio");
      }
      if ("0".equals(ServiceClient.jdPayStatus))
      {
        jdPayLayout.setVisibility(View.GONE);
        window.findViewById(R.id.jd_divider).setVisibility(View.GONE);
        radios.remove("jdpayradio");
      }
      if ("0".equals(ServiceClient.qqPayStatus))
      {
        qqPayLayout.setVisibility(View.GONE);
        window.findViewById(R.id.qq_divider).setVisibility(View.GONE);
        radios.remove("qqpayradio");
      }
      if ("0".equals(ServiceClient.otherPayStatus))
      {
        otherPayLayout.setVisibility(View.GONE);
        window.findViewById(R.id.other_divider).setVisibility(View.GONE);
        radios.remove("otherpayradio");
      }
      // Checks the first radio still in the map, in insertion order. For example, if the first two
      // statuses are "0", the third registered radio starts checked. If every method is hidden,
      // nothing is checked.
      Iterator<String> keys = radios.keySet().iterator();
      if (keys.hasNext())
        radios.get(keys.next()).setChecked(true);
      // Resizes each radio's left icon to the vpn_pay_method_icon dimension. getDimension returns
      // pixels as a float, and the cast drops the fraction.
      Drawable[] drawables = aliRadio.getCompoundDrawables();
      int iconSize = (int)context.getResources().getDimension(R.dimen.vpn_pay_method_icon);
      drawables[0].setBounds(0, 0, iconSize, iconSize);
      // setCompoundDrawables uses the bounds set just before, not the drawable's own size. Only
      // the left drawable is put back; top, right and bottom are cleared.
      aliRadio.setCompoundDrawables(drawables[0], null, null, null);
      drawables = wxRadio.getCompoundDrawables();
      drawables[0].setBounds(0, 0, iconSize, iconSize);
      wxRadio.setCompoundDrawables(drawables[0], null, null, null);
      drawables = paypalRadio.getCompoundDrawables();
      drawables[0].setBounds(0, 0, iconSize, iconSize);
      paypalRadio.setCompoundDrawables(drawables[0], null, null, null);
      drawables = unionPayRadio.getCompoundDrawables();
      drawables[0].setBounds(0, 0, iconSize, iconSize);
      unionPayRadio.setCompoundDrawables(drawables[0], null, null, null);
      drawables = yohntlPayRadio.getCompoundDrawables();
      drawables[0].setBounds(0, 0, iconSize, iconSize);
      yohntlPayRadio.setCompoundDrawables(drawables[0], null, null, null);
      drawables = shoppingPayRadio.getCompoundDrawables();
      drawables[0].setBounds(0, 0, iconSize, iconSize);
      shoppingPayRadio.setCompoundDrawables(drawables[0], null, null, null);
      drawables = jdPayRadio.getCompoundDrawables();
      drawables[0].setBounds(0, 0, iconSize, iconSize);
      jdPayRadio.setCompoundDrawables(drawables[0], null, null, null);
      drawables = qqPayRadio.getCompoundDrawables();
      drawables[0].setBounds(0, 0, iconSize, iconSize);
      qqPayRadio.setCompoundDrawables(drawables[0], null, null, null);
      drawables = otherPayRadio.getCompoundDrawables();
      drawables[0].setBounds(0, 0, iconSize, iconSize);
      otherPayRadio.setCompoundDrawables(drawables[0], null, null, null);
      // This is a view of the map's keys, so it reflects the removals above and holds only the
      // visible methods.
      final Set<String> radioKeys = radios.keySet();
      // The radios are kept to a single selection by hand: each row click unchecks every visible
      // radio and then checks its own.
      aliLayout.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Iterator<String> keys = radioKeys.iterator();
          while (keys.hasNext())
            radios.get(keys.next()).setChecked(false);
          // Hidden rows are GONE and cannot be clicked, so the key looked up here is always in the
          // map.
          radios.get("aliradio").setChecked(true);
        }
      });
      wxLayout.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Iterator<String> keys = radioKeys.iterator();
          while (keys.hasNext())
            radios.get(keys.next()).setChecked(false);
          radios.get("wxradio").setChecked(true);
        }
      });
      paypalLayout.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Iterator<String> keys = radioKeys.iterator();
          while (keys.hasNext())
            radios.get(keys.next()).setChecked(false);
          radios.get("paypalradio").setChecked(true);
        }
      });
      unionPayLayout.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Iterator<String> keys = radioKeys.iterator();
          while (keys.hasNext())
            radios.get(keys.next()).setChecked(false);
          radios.get("unionpayradio").setChecked(true);
        }
      });
      yohntlPayLayout.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Iterator<String> keys = radioKeys.iterator();
          while (keys.hasNext())
            radios.get(keys.next()).setChecked(false);
          radios.get("yohntlpayradio").setChecked(true);
        }
      });
      shoppingPayLayout.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Iterator<String> keys = radioKeys.iterator();
          while (keys.hasNext())
            radios.get(keys.next()).setChecked(false);
          radios.get("shoppingpayradio").setChecked(true);
        }
      });
      jdPayLayout.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Iterator<String> keys = radioKeys.iterator();
          while (keys.hasNext())
            radios.get(keys.next()).setChecked(false);
          radios.get("jdpayradio").setChecked(true);
        }
      });
      qqPayLayout.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Iterator<String> keys = radioKeys.iterator();
          while (keys.hasNext())
            radios.get(keys.next()).setChecked(false);
          radios.get("qqpayradio").setChecked(true);
        }
      });
      otherPayLayout.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Iterator<String> keys = radioKeys.iterator();
          while (keys.hasNext())
            radios.get(keys.next()).setChecked(false);
          radios.get("otherpayradio").setChecked(true);
        }
      });
      // On OK, the first checked radio, in this order, sets msg.what to 4, 5, 6, 7, 8, 9, 18, 19
      // or 20. If none is checked, what keeps the default 0 from obtainMessage.
      window.findViewById(R.id.choosepaydialog_ok).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Message msg = handler.obtainMessage();
          if (aliRadio.isChecked())
            msg.what = 4;
          else if (wxRadio.isChecked())
            msg.what = 5;
          else if (paypalRadio.isChecked())
            msg.what = 6;
          else if (unionPayRadio.isChecked())
            msg.what = 7;
          else if (yohntlPayRadio.isChecked())
            msg.what = 8;
          else if (shoppingPayRadio.isChecked())
            msg.what = 9;
          else if (jdPayRadio.isChecked())
            msg.what = 18;
          else if (qqPayRadio.isChecked())
            msg.what = 19;
          else if (otherPayRadio.isChecked())
            msg.what = 20;
          // The message is sent before the dialog is dismissed. The handler runs later, on its own
          // looper.
          handler.sendMessage(msg);
          dialog.dismiss();
        }
      });
    }
    return dialog;
  }

  /**
   * Takes the title as a string and writes it into the layout's own title view instead of calling
   * dialog.setTitle.
   */
  public static Dialog createTitledHtmlDialog(Context context, String title, String html)
  {
    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Dialog)).create();
    if ((ServiceClient.isContextAlive(context)) && (!ServiceClient.isAppInBackground()))
    {
      dialog.show();
      Window window = dialog.getWindow();
      dialog.setCanceledOnTouchOutside(false);
      window.setContentView(R.layout.customdialog);
      ((TextView)window.findViewById(R.id.customdialog_title)).setText(title);
      TextView contentText = (TextView)window.findViewById(R.id.customdialog_content);
      contentText.setText(Html.fromHtml(html));
      contentText.setMovementMethod(LinkMovementMethod.getInstance());
      window.findViewById(R.id.customdialog_btn).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          if (dialog != null)
            dialog.dismiss();
        }
      });
    }
    return dialog;
  }

  /**
   * Like createTitledHtmlDialog, but the button closes the dialog and then sends the caller's what
   * code to the handler. A null handler only closes the dialog.
   */
  public static Dialog createHandlerMessageDialog(Context context, String title, String html, final Handler handler, final int what)
  {
    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Dialog)).create();
    if ((ServiceClient.isContextAlive(context)) && (!ServiceClient.isAppInBackground()))
    {
      dialog.show();
      Window window = dialog.getWindow();
      dialog.setCanceledOnTouchOutside(false);
      dialog.setTitle(title);
      window.setContentView(R.layout.customdialog);
      TextView contentText = (TextView)window.findViewById(R.id.customdialog_content);
      contentText.setText(Html.fromHtml(html));
      contentText.setMovementMethod(LinkMovementMethod.getInstance());
      window.findViewById(R.id.customdialog_btn).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          if (dialog != null)
            dialog.dismiss();
          if (handler != null)
          {
            Message msg = handler.obtainMessage();
            msg.what = what;
            handler.sendMessage(msg);
          }
        }
      });
    }
    return dialog;
  }

  // Runs the action code configured for a dialog button, then closes the dialog
  private void handleDialogAction(Context context, Dialog dialog, int action, String url, String leftUrl, String rightUrl, Handler handler, int what)
  {
    // The pager lookup runs before the switch, so ConnectFragment.activeInstance must be set and
    // attached for every action code, even codes that never use the pager.
    MainViewPager mainViewPager = (MainViewPager)ConnectFragment.activeInstance.getActivity().findViewById(R.id.maintab_viewpager);
    // Tells ServiceClient about the tap for every action, including codes that match no case.
    ServiceClient.onDialogAction(context);
    // The context must be an Activity. This cast runs before any action, so any other context type
    // throws here.
    Activity activity = (Activity)context;
    switch (action)
    {
    // Action 2 has two paths. Without a handler, it refreshes whichever recharge fragment is
    // enabled (web first) and moves to page 1. With a handler, it sends the fixed code 2, not the
    // caller's what.
    case 2:
      if (handler == null)
      {
        if (ModuleFlags.isWebRechargeEnabled())
        {
          if (RechargeWebFragment.instance != null)
            RechargeWebFragment.instance.reloadRecharge();
          mainViewPager.setCurrentItem(1, false);
        }
        else if (ModuleFlags.isNativeRechargeEnabled())
        {
          if (RechargeFragment.instance != null)
            RechargeFragment.setForceRefresh(true);
          mainViewPager.setCurrentItem(1, false);
        }
      }
      else
      {
        Message msg = handler.obtainMessage();
        msg.what = 2;
        handler.sendMessage(msg);
      }
      break;
    // Action 3 moves the pager to page 2 without animation.
    case 3:
      mainViewPager.setCurrentItem(2, false);
      break;
    // Action 4 opens every link that is non-null and not "no" in a viewer activity.
    // createRichDialog fills only one of the three link slots per button, so one viewer opens.
    case 4:
      Intent intent;
      if ((url != null) && (!"no".equals(url)))
      {
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
      }
      if ((leftUrl != null) && (!"no".equals(leftUrl)))
      {
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(leftUrl));
        context.startActivity(intent);
      }
      if ((rightUrl != null) && (!"no".equals(rightUrl)))
      {
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(rightUrl));
        context.startActivity(intent);
      }
      break;
    // Action 5 starts VipInfoActivity for a result, with request code 1, so the calling activity's
    // onActivityResult receives the reply.
    case 5:
      activity.startActivityForResult(new Intent(activity, VipInfoActivity.class), 1);
      break;
    // Action 6 opens ConnectActivity on page extra 1, but only when ServiceClient.isConnectAllowed
    // allows it. Otherwise it does nothing.
    case 6:
      Intent connectIntent = new Intent(context, ConnectActivity.class);
      if (ServiceClient.isConnectAllowed(context))
      {
        connectIntent.putExtra("page", 1);
        activity.startActivity(connectIntent);
      }
      break;
    case 7:
      context.startActivity(new Intent(context, RechargeActivitiesActivity.class));
      break;
    // Action 8 forwards the caller's what code to the handler. With a null handler it does
    // nothing.
    case 8:
      if (handler != null)
      {
        Message msg = handler.obtainMessage();
        msg.what = what;
        handler.sendMessage(msg);
      }
      break;
    case 9:
      // Opens the first given link in the Play Store app
      if (url == null)
      {
        // Fallback order: url first, then leftUrl, then rightUrl. Whichever is found first is
        // used.
        if (leftUrl != null)
          url = leftUrl;
        else if (rightUrl != null)
          url = rightUrl;
      }
      if (url != null)
      {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        marketIntent.setPackage("com.android.vending");
        // A failed start, for example when no app can handle the store intent, is swallowed, and
        // the dialog is still dismissed below.
        try
        {
          context.startActivity(marketIntent);
        }
        catch (Exception e)
        {
        }
      }
      break;
    case 10:
      context.startActivity(new Intent(context, VpnQuestion.class));
      break;
    // Any other code, such as 0 or 1, runs no action, but still notifies ServiceClient and closes
    // the dialog.
    default:
      break;
    }
    // Called with a null dialog from handleRichDialogButton, so the check is needed there.
    if (dialog != null)
      dialog.dismiss();
  }

  /**
   * Makes the progress dialog given to ApkDownloadDialog. It is shown only when the context is
   * alive, with no background check.
   */
  private static Dialog createProgressDialog(Context context)
  {
    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Dialog)).create();
    if (ServiceClient.isContextAlive(context))
    {
      dialog.show();
      Window window = dialog.getWindow();
      dialog.setCanceledOnTouchOutside(false);
      dialog.setTitle(R.string.update_downloading);
      window.setContentView(R.layout.progressdialog);
    }
    return dialog;
  }

  /**
   * The action string picks one of five layouts and button behaviours. A null action becomes code
   * 0, which matches no case and leaves a shown, titled dialog with no custom content. A
   * non-numeric action throws NumberFormatException after show().
   */
  public Dialog createUpdateDialog(final Context context, String title, String description, String action, final String url, final Handler handler, final String replyMessage)
  {
    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Dialog)).create();
    if (ServiceClient.isContextAlive(context))
    {
      dialog.show();
      Window window = dialog.getWindow();
      dialog.setCanceledOnTouchOutside(false);
      dialog.setTitle(title);
      int actionCode = 0;
      if (action != null)
        actionCode = Integer.parseInt(action);
      switch (actionCode)
      {
      case 1:
      {
        window.setContentView(R.layout.updatedialog_one);
        TextView contentText = (TextView)window.findViewById(R.id.updatedialog_one_content);
        TextView titleText = (TextView)window.findViewById(R.id.updatedialog_one_title);
        ImageView iconImage = (ImageView)window.findViewById(R.id.updatedialog_one_image);
        // The icon is a fixed file in the app's files directory. Glide skips both the disk and
        // memory caches, so a newly written file is read on every show. While it loads, a
        // transparent placeholder fills the view.
        String iconPath = context.getFilesDir() + "/dialog_update_icon.png";
        Glide.with(context).load(Uri.fromFile(new File(iconPath))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(iconImage);
        titleText.setText(title);
        // LinkMovementMethod extends ScrollingMovementMethod, so the second setting keeps
        // scrolling and adds tappable links.
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentText.setText(Html.fromHtml(description));
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        TextView button = (TextView)window.findViewById(R.id.updatedialog_one_btn);
        button.setText(R.string.vpn_update_iknow);
        button.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            dialog.dismiss();
          }
        });
        break;
      }
      // Code 2 keeps the layout's own button text. The tap starts an APK download into a new
      // progress dialog, then closes this one.
      case 2:
      {
        window.setContentView(R.layout.updatedialog_one);
        TextView contentText = (TextView)window.findViewById(R.id.updatedialog_one_content);
        TextView titleText = (TextView)window.findViewById(R.id.updatedialog_one_title);
        ImageView iconImage = (ImageView)window.findViewById(R.id.updatedialog_one_image);
        String iconPath = context.getFilesDir() + "/dialog_update_icon.png";
        Glide.with(context).load(Uri.fromFile(new File(iconPath))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(iconImage);
        titleText.setText(title);
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentText.setText(Html.fromHtml(description));
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        window.findViewById(R.id.updatedialog_one_btn).setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            new ApkDownloadDialog(DialogFactory.createProgressDialog(context), url, context);
            dialog.dismiss();
          }
        });
        break;
      }
      // Code 3 tells the caller that the prompt was acknowledged: it sends what 9 with
      // replyMessage as obj. The handler must not be null for this code.
      case 3:
      {
        window.setContentView(R.layout.updatedialog_one);
        TextView contentText = (TextView)window.findViewById(R.id.updatedialog_one_content);
        TextView titleText = (TextView)window.findViewById(R.id.updatedialog_one_title);
        ImageView iconImage = (ImageView)window.findViewById(R.id.updatedialog_one_image);
        String iconPath = context.getFilesDir() + "/dialog_update_icon.png";
        Glide.with(context).load(Uri.fromFile(new File(iconPath))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(iconImage);
        titleText.setText(title);
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentText.setText(Html.fromHtml(description));
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        TextView button = (TextView)window.findViewById(R.id.updatedialog_one_btn);
        button.setText(R.string.vpn_update_iknow);
        button.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // Message.obtain() gives a message with no target. handler.sendMessage assigns this
            // handler as the target.
            Message msg = Message.obtain();
            msg.what = 9;
            msg.obj = replyMessage;
            handler.sendMessage(msg);
            dialog.dismiss();
          }
        });
        break;
      }
      // Code 4 uses the two-button layout. The right button downloads the APK, and the left button
      // sends the same what 9 reply as code 3.
      case 4:
      {
        window.setContentView(R.layout.updatedialog_two);
        TextView contentText = (TextView)window.findViewById(R.id.updatedialog_two_content);
        TextView titleText = (TextView)window.findViewById(R.id.updatedialog_two_title);
        ImageView iconImage = (ImageView)window.findViewById(R.id.updatedialog_two_image);
        String iconPath = context.getFilesDir() + "/dialog_update_icon.png";
        Glide.with(context).load(Uri.fromFile(new File(iconPath))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(iconImage);
        titleText.setText(title);
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentText.setText(Html.fromHtml(description));
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        TextView rightButton = (TextView)window.findViewById(R.id.updatedialog_two_right_btn);
        TextView leftButton = (TextView)window.findViewById(R.id.updatedialog_two_left_btn);
        rightButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            new ApkDownloadDialog(DialogFactory.createProgressDialog(context), url, context);
            dialog.dismiss();
          }
        });
        leftButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            Message msg = Message.obtain();
            msg.what = 9;
            msg.obj = replyMessage;
            handler.sendMessage(msg);
            dialog.dismiss();
          }
        });
        break;
      }
      // Code 5 uses the two-button layout. The right button either downloads or opens the store,
      // depending on the url; the left button only closes the dialog.
      case 5:
      {
        window.setContentView(R.layout.updatedialog_two);
        TextView contentText = (TextView)window.findViewById(R.id.updatedialog_two_content);
        TextView titleText = (TextView)window.findViewById(R.id.updatedialog_two_title);
        ImageView iconImage = (ImageView)window.findViewById(R.id.updatedialog_two_image);
        String iconPath = context.getFilesDir() + "/dialog_update_icon.png";
        Glide.with(context).load(Uri.fromFile(new File(iconPath))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(iconImage);
        titleText.setText(title);
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentText.setText(Html.fromHtml(description));
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        TextView rightButton = (TextView)window.findViewById(R.id.updatedialog_two_right_btn);
        TextView leftButton = (TextView)window.findViewById(R.id.updatedialog_two_left_btn);
        rightButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // Direct download for http links, Play Store for market links
            if ((url != null) && (url.startsWith("http")))
            {
              // The "http" prefix also matches "https", so both download directly. Any other
              // scheme, or a null url, only closes the dialog.
              new ApkDownloadDialog(DialogFactory.createProgressDialog(context), url, context);
            }
            else if ((url != null) && (url.startsWith("market")))
            {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              intent.setPackage("com.android.vending");
              // A failed store launch is ignored, and the dialog is still dismissed after the
              // branch.
              try
              {
                context.startActivity(intent);
              }
              catch (Exception e)
              {
              }
            }
            dialog.dismiss();
          }
        });
        leftButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            dialog.dismiss();
          }
        });
        break;
      }
      default:
        break;
      }
    }
    return dialog;
  }

  /**
   * Builds a dialog entirely from the JSON config. It needs a non-null config, an alive context
   * and the app in the foreground; otherwise it returns the dialog unshown.
   */
  public Dialog createRichDialog(final Context context, JSONObject config, final Handler handler, final int what)
  {
    final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertRichDialog)).create();
    if ((config != null) && (ServiceClient.isContextAlive(context)) && (!ServiceClient.isAppInBackground()))
    {
      dialog.show();
      Window window = dialog.getWindow();
      dialog.setCanceledOnTouchOutside(false);
      window.setContentView(R.layout.alertrichdialog);
      TextView titleText = (TextView)window.findViewById(R.id.alertrichdialog_title);
      ImageView picture = (ImageView)window.findViewById(R.id.alertrichdialog_image);
      TextView contentText = (TextView)window.findViewById(R.id.alertrichdialog_content);
      TextView oneButton = (TextView)window.findViewById(R.id.alertrichdialog_one_btn);
      LinearLayout twoButtons = (LinearLayout)window.findViewById(R.id.alertrichdialog_two_btn);
      TextView leftButton = (TextView)window.findViewById(R.id.alertrichdialog_left_btn);
      TextView rightButton = (TextView)window.findViewById(R.id.alertrichdialog_right_btn);
      ImageView closeIcon = (ImageView)window.findViewById(R.id.alertrichdialog_close);
      ImageView headerIcon = (ImageView)window.findViewById(R.id.dialog_header_icon);
      ImageView bodyIcon = (ImageView)window.findViewById(R.id.dialog_body_icon);
      // The close icon dismisses the dialog without running any button action or notifying
      // ServiceClient.
      closeIcon.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          if (dialog != null)
            dialog.dismiss();
        }
      });
      // getString and getInt throw when a key is missing, so all fifteen keys must be present,
      // even for a one-button dialog. On failure, the catch leaves the dialog shown with only the
      // fields set before the missing key.
      try
      {
        String title = config.getString("dialog_title");
        String picUrl = config.getString("dialog_pic_url");
        String picName = config.getString("dialog_pic_name");
        String content = config.getString("dialog_content");
        int buttonType = config.getInt("dialog_button_type");
        String buttonText = config.getString("dialog_button_text");
        String leftButtonText = config.getString("dialog_left_button_text");
        String rightButtonText = config.getString("dialog_right_button_text");
        final String buttonUrl = config.getString("dialog_button_url");
        final String leftButtonUrl = config.getString("dialog_left_button_url");
        final String rightButtonUrl = config.getString("dialog_right_button_url");
        final int buttonAction = config.getInt("dialog_button_action");
        final int leftButtonAction = config.getInt("dialog_left_button_action");
        final int rightButtonAction = config.getInt("dialog_right_button_action");
        int backgroundType = config.getInt("dialog_backgroud_type");
        titleText.setText(title);
        // Background type 1 picks the red drawables and type 0 picks the blue ones. Any other
        // value keeps the layout's defaults. The negative ints are packed ARGB text colours.
        if (backgroundType == 1)
        {
          headerIcon.setImageResource(R.drawable.dialog_red_header);
          bodyIcon.setImageResource(R.drawable.dialog_red_body);
          oneButton.setBackgroundResource(R.drawable.dialog_one_btn_shape_red);
          oneButton.setTextColor(Color.WHITE);
          leftButton.setBackgroundResource(R.drawable.dialog_two_btn_shape_left_red);
          leftButton.setTextColor(-6842473);
          rightButton.setBackgroundResource(R.drawable.dialog_two_btn_shape_right_red);
          rightButton.setTextColor(Color.WHITE);
        }
        else if (backgroundType == 0)
        {
          headerIcon.setImageResource(R.drawable.dialog_blue_header);
          bodyIcon.setImageResource(R.drawable.dialog_blue_body);
          oneButton.setBackgroundResource(R.drawable.dialog_one_btn_shape_blue);
          oneButton.setTextColor(-15227905);
          leftButton.setBackgroundResource(R.drawable.dialog_two_btn_shape_left_blue);
          leftButton.setTextColor(-6842473);
          rightButton.setBackgroundResource(R.drawable.dialog_two_btn_shape_right_blue);
          rightButton.setTextColor(Color.WHITE);
        }
        // The local file path is built from picName even when a remote picture is used. The path
        // is used only by the fallbacks.
        String picPath = context.getFilesDir() + "/" + picName;
        // Picture source: remote url, then bundled drawable of the same name, then local file
        if (!"no".equals(picUrl))
        {
          Glide.with(context).load(picUrl).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(picture);
        }
        else if ((picName != null) && (picName.contains(".")))
        {
          // Strips everything from the first dot onward to get a resource name. For example,
          // "banner.png" becomes "banner". getIdentifier returns 0 when no drawable has that name,
          // which sends the load to the local file instead.
          String picResName = picName.substring(0, picName.indexOf("."));
          int picResId = context.getResources().getIdentifier(picResName, "drawable", context.getPackageName());
          if (picResId != 0)
            Glide.with(context).load(Integer.valueOf(picResId)).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(picture);
          else
            Glide.with(context).load(Uri.fromFile(new File(picPath))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(picture);
        }
        else
        {
          Glide.with(context).load(Uri.fromFile(new File(picPath))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(picture);
        }
        // The content value "no" hides the text view completely instead of showing an empty body.
        if (!"no".equals(content))
        {
          contentText.setText(Html.fromHtml(content));
          contentText.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
          contentText.setVisibility(View.GONE);
        }
        // Button type 1 shows one button and passes its url in the first link slot. Type 2 passes
        // each side's url in its own slot. Any other type keeps the layout's default button
        // visibility, with no handlers set.
        if (buttonType == 1)
        {
          oneButton.setVisibility(View.VISIBLE);
          twoButtons.setVisibility(View.GONE);
          oneButton.setText(buttonText);
          oneButton.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              handleDialogAction(context, dialog, buttonAction, buttonUrl, null, null, handler, what);
            }
          });
        }
        else if (buttonType == 2)
        {
          oneButton.setVisibility(View.GONE);
          twoButtons.setVisibility(View.VISIBLE);
          leftButton.setText(leftButtonText);
          rightButton.setText(rightButtonText);
          leftButton.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              handleDialogAction(context, dialog, leftButtonAction, null, leftButtonUrl, null, handler, what);
            }
          });
          rightButton.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              handleDialogAction(context, dialog, rightButtonAction, null, null, rightButtonUrl, handler, what);
            }
          });
        }
        // Called again once the config has been applied. The dialog is already showing from the
        // earlier call.
        dialog.show();
      }
      catch (JSONException e)
      {
      }
    }
    return dialog;
  }

  /**
   * Runs a config's single-button action directly, with no dialog. It reads only three keys and
   * acts only when the button type is 1. A missing key or another type does nothing. The same
   * preconditions as handleDialogAction apply, including an Activity context.
   */
  public void handleRichDialogButton(Context context, JSONObject config, Handler handler, int what)
  {
    try
    {
      int buttonType = config.getInt("dialog_button_type");
      String buttonUrl = config.getString("dialog_button_url");
      int buttonAction = config.getInt("dialog_button_action");
      if (buttonType == 1)
        handleDialogAction(context, null, buttonAction, buttonUrl, null, null, handler, what);
    }
    catch (JSONException e)
    {
    }
  }
}
