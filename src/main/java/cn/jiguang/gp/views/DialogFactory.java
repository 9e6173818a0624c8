package cn.jiguang.gp.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Button;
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

public class DialogFactory
{
  private Context hostContext = null;

  public static Dialog createLoadingDialog(Context paramContext, int paramInt)
  {
    final AlertDialog localAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(paramContext, R.style.Dialog)).create();
    localAlertDialog.show();
    Window localWindow = localAlertDialog.getWindow();
    localAlertDialog.setCancelable(false);
    localWindow.setContentView(R.layout.loading_dialog);
    return localAlertDialog;
  }

  public static Dialog createCustomDialog(Context paramContext, int paramInt1, int paramInt2)
  {
    final AlertDialog localAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(paramContext, R.style.Dialog)).create();
    if ((ServiceClient.isContextAlive(paramContext)) && (!ServiceClient.isAppInBackground()))
    {
      localAlertDialog.show();
      Window localWindow = localAlertDialog.getWindow();
      localAlertDialog.setCanceledOnTouchOutside(false);
      localAlertDialog.setTitle(paramInt1);
      localWindow.setContentView(R.layout.customdialog);
      TextView localTextView = (TextView)localWindow.findViewById(R.id.customdialog_content);
      localTextView.setText(paramInt2);
      localTextView.setMovementMethod(LinkMovementMethod.getInstance());
      localWindow.findViewById(R.id.customdialog_btn).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          if (localAlertDialog != null)
            localAlertDialog.dismiss();
        }
      });
    }
    return localAlertDialog;
  }

  public static Dialog createCustomDialogWithPager(Context paramContext, int paramInt1, int paramInt2, final MainViewPager paramMainViewPager)
  {
    final AlertDialog localAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(paramContext, R.style.Dialog)).create();
    if ((ServiceClient.isContextAlive(paramContext)) && (!ServiceClient.isAppInBackground()))
    {
      localAlertDialog.show();
      Window localWindow = localAlertDialog.getWindow();
      localAlertDialog.setCanceledOnTouchOutside(false);
      localAlertDialog.setTitle(paramInt1);
      localWindow.setContentView(R.layout.customdialog);
      TextView localTextView = (TextView)localWindow.findViewById(R.id.customdialog_content);
      localTextView.setText(paramInt2);
      localTextView.setMovementMethod(LinkMovementMethod.getInstance());
      localWindow.findViewById(R.id.customdialog_btn).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramView)
        {
          if (localAlertDialog != null)
            localAlertDialog.dismiss();
          if (paramMainViewPager != null)
            paramMainViewPager.setCurrentItem(0, false);
          if (ConnectFragment.activeInstance != null)
            ((TextView)ConnectFragment.activeInstance.getView().findViewById(R.id.connect_action_textview)).performClick();
        }
      });
    }
    return localAlertDialog;
  }

  public static Dialog createHtmlTitleDialog(Context paramContext, int paramInt, final String paramString)
  {
    final AlertDialog localAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(paramContext, R.style.Dialog)).create();
    if ((ServiceClient.isContextAlive(paramContext)) && (!ServiceClient.isAppInBackground()))
    {
      localAlertDialog.show();
      Window localWindow = localAlertDialog.getWindow();
      localAlertDialog.setCanceledOnTouchOutside(false);
      localAlertDialog.setTitle(paramInt);
      localWindow.setContentView(R.layout.customdialog);
      TextView localTextView = (TextView)localWindow.findViewById(R.id.customdialog_content);
      localTextView.setText(Html.fromHtml(paramString));
      localTextView.setMovementMethod(LinkMovementMethod.getInstance());
      localWindow.findViewById(R.id.customdialog_btn).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          if (localAlertDialog != null)
            localAlertDialog.dismiss();
          if ((paramString != null) && (paramString.contains("\u8bf7\u5145\u503c")))
          {
            MainViewPager localObject = (MainViewPager)ConnectFragment.activeInstance.getActivity().findViewById(R.id.maintab_viewpager);
            if (ModuleFlags.isFeature3Enabled())
            {
              if (RechargeWebFragment.instance != null)
                RechargeWebFragment.instance.reloadRecharge();
              localObject.setCurrentItem(1, false);
            }
            else if (ModuleFlags.isFeature2Enabled())
            {
              if (RechargeFragment.instance != null)
                RechargeFragment.setForceRefresh(true);
              localObject.setCurrentItem(1, false);
            }
          }
        }
      });
    }
    return localAlertDialog;
  }

  public static Dialog createChoosePayMethodDialog(Context paramContext, final Handler paramHandler)
  {
    final AlertDialog localAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(paramContext, R.style.Dialog)).create();
    if ((ServiceClient.isContextAlive(paramContext)) && (!ServiceClient.isAppInBackground()))
    {
      localAlertDialog.show();
      Window localWindow = localAlertDialog.getWindow();
      localAlertDialog.setCanceledOnTouchOutside(false);
      localAlertDialog.setTitle(R.string.vpn_choose_pay_method);
      localWindow.setContentView(R.layout.choosepaydialog);
      // Insertion order decides which visible method is selected first
      final Map<String, RadioButton> localHashMap = new LinkedHashMap<String, RadioButton>();
      final RadioButton localRadioButton1 = (RadioButton)localWindow.findViewById(R.id.paymethod_alipay_selected);
      localHashMap.put("aliradio", localRadioButton1);
      final RadioButton localRadioButton2 = (RadioButton)localWindow.findViewById(R.id.paymethod_wx_selected);
      localHashMap.put("wxradio", localRadioButton2);
      final RadioButton localRadioButton3 = (RadioButton)localWindow.findViewById(R.id.paymethod_paypal_selected);
      localHashMap.put("paypalradio", localRadioButton3);
      final RadioButton localRadioButton4 = (RadioButton)localWindow.findViewById(R.id.paymethod_unionpay_selected);
      localHashMap.put("unionpayradio", localRadioButton4);
      final RadioButton localRadioButton5 = (RadioButton)localWindow.findViewById(R.id.paymethod_yohntlpay_selected);
      localHashMap.put("yohntlpayradio", localRadioButton5);
      final RadioButton localRadioButton6 = (RadioButton)localWindow.findViewById(R.id.paymethod_shoppingpay_selected);
      localHashMap.put("shoppingpayradio", localRadioButton6);
      final RadioButton localRadioButton7 = (RadioButton)localWindow.findViewById(R.id.paymethod_jdpay_selected);
      localHashMap.put("jdpayradio", localRadioButton7);
      final RadioButton localRadioButton8 = (RadioButton)localWindow.findViewById(R.id.paymethod_qqpay_selected);
      localHashMap.put("qqpayradio", localRadioButton8);
      final RadioButton localRadioButton9 = (RadioButton)localWindow.findViewById(R.id.paymethod_otherpay_selected);
      localHashMap.put("otherpayradio", localRadioButton9);
      final LinearLayout localLinearLayout1 = (LinearLayout)localWindow.findViewById(R.id.paymethod_alipay);
      final LinearLayout localLinearLayout2 = (LinearLayout)localWindow.findViewById(R.id.paymethod_wx);
      final LinearLayout localLinearLayout3 = (LinearLayout)localWindow.findViewById(R.id.paymethod_paypal);
      final LinearLayout localLinearLayout4 = (LinearLayout)localWindow.findViewById(R.id.paymethod_unionpay);
      final LinearLayout localLinearLayout5 = (LinearLayout)localWindow.findViewById(R.id.paymethod_yohntlpay);
      final LinearLayout localLinearLayout6 = (LinearLayout)localWindow.findViewById(R.id.paymethod_shoppingpay);
      final LinearLayout localLinearLayout7 = (LinearLayout)localWindow.findViewById(R.id.paymethod_jdpay);
      final LinearLayout localLinearLayout8 = (LinearLayout)localWindow.findViewById(R.id.paymethod_qqpay);
      final LinearLayout localLinearLayout9 = (LinearLayout)localWindow.findViewById(R.id.paymethod_otherpay);
      TextView localTextView = (TextView)localWindow.findViewById(R.id.paymethod_unionpaydiscount_text);
      localTextView.setText(ServiceClient.unionPayTitle.split(",")[0]);
      if ("0".equals(ServiceClient.aliPayStatus))
      {
        localLinearLayout1.setVisibility(8);
        localWindow.findViewById(R.id.ali_divider).setVisibility(8);
        localHashMap.remove("aliradio");
      }
      if ("0".equals(ServiceClient.wxPayStatus))
      {
        localLinearLayout2.setVisibility(8);
        localWindow.findViewById(R.id.weixin_divider).setVisibility(8);
        localHashMap.remove("wxradio");
      }
      if ("0".equals(ServiceClient.paypalStatus))
      {
        localLinearLayout3.setVisibility(8);
        localWindow.findViewById(R.id.paypal_divider).setVisibility(8);
        localHashMap.remove("paypalradio");
      }
      if ("0".equals(ServiceClient.unionPayStatus))
      {
        localLinearLayout4.setVisibility(8);
        localWindow.findViewById(R.id.unino_divider).setVisibility(8);
        localHashMap.remove("unionpayradio");
      }
      if ("0".equals(ServiceClient.yohntlPayStatus))
      {
        localLinearLayout5.setVisibility(8);
        localWindow.findViewById(R.id.yohntl_divider).setVisibility(8);
        localHashMap.remove("yohntlpayradio");
      }
      if ("0".equals(ServiceClient.shoppingPayStatus))
      {
        localLinearLayout6.setVisibility(8);
        localWindow.findViewById(R.id.shopping_divider).setVisibility(8);
        localHashMap.remove("shoppingpayradio");
      }
      if ("0".equals(ServiceClient.jdPayStatus))
      {
        localLinearLayout7.setVisibility(8);
        localWindow.findViewById(R.id.jd_divider).setVisibility(8);
        localHashMap.remove("jdpayradio");
      }
      if ("0".equals(ServiceClient.qqPayStatus))
      {
        localLinearLayout8.setVisibility(8);
        localWindow.findViewById(R.id.qq_divider).setVisibility(8);
        localHashMap.remove("qqpayradio");
      }
      if ("0".equals(ServiceClient.otherPayStatus))
      {
        localLinearLayout9.setVisibility(8);
        localWindow.findViewById(R.id.other_divider).setVisibility(8);
        localHashMap.remove("otherpayradio");
      }
      Iterator localIterator = localHashMap.keySet().iterator();
      if (localIterator.hasNext())
        ((RadioButton)localHashMap.get(localIterator.next())).setChecked(true);
      Drawable[] localObject = localRadioButton1.getCompoundDrawables();
      int j = (int)paramContext.getResources().getDimension(R.dimen.vpn_pay_method_icon);
      localObject[0].setBounds(0, 0, j, j);
      localRadioButton1.setCompoundDrawables(localObject[0], null, null, null);
      localObject = localRadioButton2.getCompoundDrawables();
      localObject[0].setBounds(0, 0, j, j);
      localRadioButton2.setCompoundDrawables(localObject[0], null, null, null);
      localObject = localRadioButton3.getCompoundDrawables();
      localObject[0].setBounds(0, 0, j, j);
      localRadioButton3.setCompoundDrawables(localObject[0], null, null, null);
      localObject = localRadioButton4.getCompoundDrawables();
      localObject[0].setBounds(0, 0, j, j);
      localRadioButton4.setCompoundDrawables(localObject[0], null, null, null);
      localObject = localRadioButton5.getCompoundDrawables();
      localObject[0].setBounds(0, 0, j, j);
      localRadioButton5.setCompoundDrawables(localObject[0], null, null, null);
      localObject = localRadioButton6.getCompoundDrawables();
      localObject[0].setBounds(0, 0, j, j);
      localRadioButton6.setCompoundDrawables(localObject[0], null, null, null);
      localObject = localRadioButton7.getCompoundDrawables();
      localObject[0].setBounds(0, 0, j, j);
      localRadioButton7.setCompoundDrawables(localObject[0], null, null, null);
      localObject = localRadioButton8.getCompoundDrawables();
      localObject[0].setBounds(0, 0, j, j);
      localRadioButton8.setCompoundDrawables(localObject[0], null, null, null);
      localObject = localRadioButton9.getCompoundDrawables();
      localObject[0].setBounds(0, 0, j, j);
      localRadioButton9.setCompoundDrawables(localObject[0], null, null, null);
      final Set localSet = localHashMap.keySet();
      localLinearLayout1.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          Iterator localIterator = localSet.iterator();
          while (localIterator.hasNext())
            ((RadioButton)localHashMap.get(localIterator.next())).setChecked(false);
          ((RadioButton)localHashMap.get("aliradio")).setChecked(true);
        }
      });
      localLinearLayout2.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          Iterator localIterator = localSet.iterator();
          while (localIterator.hasNext())
            ((RadioButton)localHashMap.get(localIterator.next())).setChecked(false);
          ((RadioButton)localHashMap.get("wxradio")).setChecked(true);
        }
      });
      localLinearLayout3.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          Iterator localIterator = localSet.iterator();
          while (localIterator.hasNext())
            ((RadioButton)localHashMap.get(localIterator.next())).setChecked(false);
          ((RadioButton)localHashMap.get("paypalradio")).setChecked(true);
        }
      });
      localLinearLayout4.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          Iterator localIterator = localSet.iterator();
          while (localIterator.hasNext())
            ((RadioButton)localHashMap.get(localIterator.next())).setChecked(false);
          ((RadioButton)localHashMap.get("unionpayradio")).setChecked(true);
        }
      });
      localLinearLayout5.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          Iterator localIterator = localSet.iterator();
          while (localIterator.hasNext())
            ((RadioButton)localHashMap.get(localIterator.next())).setChecked(false);
          ((RadioButton)localHashMap.get("yohntlpayradio")).setChecked(true);
        }
      });
      localLinearLayout6.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          Iterator localIterator = localSet.iterator();
          while (localIterator.hasNext())
            ((RadioButton)localHashMap.get(localIterator.next())).setChecked(false);
          ((RadioButton)localHashMap.get("shoppingpayradio")).setChecked(true);
        }
      });
      localLinearLayout7.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          Iterator localIterator = localSet.iterator();
          while (localIterator.hasNext())
            ((RadioButton)localHashMap.get(localIterator.next())).setChecked(false);
          ((RadioButton)localHashMap.get("jdpayradio")).setChecked(true);
        }
      });
      localLinearLayout8.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          Iterator localIterator = localSet.iterator();
          while (localIterator.hasNext())
            ((RadioButton)localHashMap.get(localIterator.next())).setChecked(false);
          ((RadioButton)localHashMap.get("qqpayradio")).setChecked(true);
        }
      });
      localLinearLayout9.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          Iterator localIterator = localSet.iterator();
          while (localIterator.hasNext())
            ((RadioButton)localHashMap.get(localIterator.next())).setChecked(false);
          ((RadioButton)localHashMap.get("otherpayradio")).setChecked(true);
        }
      });
      ((Button)localWindow.findViewById(R.id.choosepaydialog_ok)).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          Message localMessage = paramHandler.obtainMessage();
          if (localRadioButton1.isChecked())
            localMessage.what = 4;
          else if (localRadioButton2.isChecked())
            localMessage.what = 5;
          else if (localRadioButton3.isChecked())
            localMessage.what = 6;
          else if (localRadioButton4.isChecked())
            localMessage.what = 7;
          else if (localRadioButton5.isChecked())
            localMessage.what = 8;
          else if (localRadioButton6.isChecked())
            localMessage.what = 9;
          else if (localRadioButton7.isChecked())
            localMessage.what = 18;
          else if (localRadioButton8.isChecked())
            localMessage.what = 19;
          else if (localRadioButton9.isChecked())
            localMessage.what = 20;
          paramHandler.sendMessage(localMessage);
          localAlertDialog.dismiss();
        }
      });
    }
    return localAlertDialog;
  }

  public static Dialog createTitledHtmlDialog(Context paramContext, String paramString1, String paramString2)
  {
    final AlertDialog localAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(paramContext, R.style.Dialog)).create();
    if ((ServiceClient.isContextAlive(paramContext)) && (!ServiceClient.isAppInBackground()))
    {
      localAlertDialog.show();
      Window localWindow = localAlertDialog.getWindow();
      localAlertDialog.setCanceledOnTouchOutside(false);
      localWindow.setContentView(R.layout.customdialog);
      ((TextView)localWindow.findViewById(R.id.customdialog_title)).setText(paramString1);
      TextView localTextView = (TextView)localWindow.findViewById(R.id.customdialog_content);
      localTextView.setText(Html.fromHtml(paramString2));
      localTextView.setMovementMethod(LinkMovementMethod.getInstance());
      localWindow.findViewById(R.id.customdialog_btn).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          if (localAlertDialog != null)
            localAlertDialog.dismiss();
        }
      });
    }
    return localAlertDialog;
  }

  public static Dialog createHandlerMessageDialog(Context paramContext, String paramString1, String paramString2, final Handler paramHandler, final int paramInt)
  {
    final AlertDialog localAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(paramContext, R.style.Dialog)).create();
    if ((ServiceClient.isContextAlive(paramContext)) && (!ServiceClient.isAppInBackground()))
    {
      localAlertDialog.show();
      Window localWindow = localAlertDialog.getWindow();
      localAlertDialog.setCanceledOnTouchOutside(false);
      localAlertDialog.setTitle(paramString1);
      localWindow.setContentView(R.layout.customdialog);
      TextView localTextView = (TextView)localWindow.findViewById(R.id.customdialog_content);
      localTextView.setText(Html.fromHtml(paramString2));
      localTextView.setMovementMethod(LinkMovementMethod.getInstance());
      localWindow.findViewById(R.id.customdialog_btn).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          if (localAlertDialog != null)
            localAlertDialog.dismiss();
          if (paramHandler != null)
          {
            Message localMessage = paramHandler.obtainMessage();
            localMessage.what = paramInt;
            paramHandler.sendMessage(localMessage);
          }
        }
      });
    }
    return localAlertDialog;
  }

  // Runs the action code configured for a dialog button, then closes the dialog
  private void handleDialogAction(Context paramContext, Dialog paramDialog, int paramInt, String paramString1, String paramString2, String paramString3, Handler paramHandler, int paramInt2)
  {
    MainViewPager localMainViewPager = (MainViewPager)ConnectFragment.activeInstance.getActivity().findViewById(R.id.maintab_viewpager);
    ServiceClient.onDialogAction(paramContext);
    Activity localActivity = (Activity)paramContext;
    switch (paramInt)
    {
    case 2:
      if (paramHandler == null)
      {
        if (ModuleFlags.isFeature3Enabled())
        {
          if (RechargeWebFragment.instance != null)
            RechargeWebFragment.instance.reloadRecharge();
          localMainViewPager.setCurrentItem(1, false);
        }
        else if (ModuleFlags.isFeature2Enabled())
        {
          if (RechargeFragment.instance != null)
            RechargeFragment.setForceRefresh(true);
          localMainViewPager.setCurrentItem(1, false);
        }
      }
      else
      {
        Message localMessage = paramHandler.obtainMessage();
        localMessage.what = 2;
        paramHandler.sendMessage(localMessage);
      }
      break;
    case 3:
      localMainViewPager.setCurrentItem(2, false);
      break;
    case 4:
      Intent localIntent;
      if ((paramString1 != null) && (!"no".equals(paramString1)))
      {
        localIntent = new Intent("android.intent.action.VIEW");
        localIntent.setData(Uri.parse(paramString1));
        paramContext.startActivity(localIntent);
      }
      if ((paramString2 != null) && (!"no".equals(paramString2)))
      {
        localIntent = new Intent("android.intent.action.VIEW");
        localIntent.setData(Uri.parse(paramString2));
        paramContext.startActivity(localIntent);
      }
      if ((paramString3 != null) && (!"no".equals(paramString3)))
      {
        localIntent = new Intent("android.intent.action.VIEW");
        localIntent.setData(Uri.parse(paramString3));
        paramContext.startActivity(localIntent);
      }
      break;
    case 5:
      localActivity.startActivityForResult(new Intent(localActivity, VipInfoActivity.class), 1);
      break;
    case 6:
      Intent localConnectIntent = new Intent(paramContext, ConnectActivity.class);
      if (ServiceClient.isConnectAllowed(paramContext))
      {
        localConnectIntent.putExtra("page", 1);
        localActivity.startActivity(localConnectIntent);
      }
      break;
    case 7:
      paramContext.startActivity(new Intent(paramContext, RechargeActivitiesActivity.class));
      break;
    case 8:
      if (paramHandler != null)
      {
        Message localMessage = paramHandler.obtainMessage();
        localMessage.what = paramInt2;
        paramHandler.sendMessage(localMessage);
      }
      break;
    case 9:
      // Opens the first given link in the Play Store app
      if (paramString1 == null)
      {
        if (paramString2 != null)
          paramString1 = paramString2;
        else if (paramString3 != null)
          paramString1 = paramString3;
      }
      if (paramString1 != null)
      {
        Intent localMarketIntent = new Intent("android.intent.action.VIEW", Uri.parse(paramString1));
        localMarketIntent.setPackage("com.android.vending");
        try
        {
          paramContext.startActivity(localMarketIntent);
        }
        catch (Exception localException)
        {
        }
      }
      break;
    case 10:
      paramContext.startActivity(new Intent(paramContext, VpnQuestion.class));
      break;
    default:
      break;
    }
    if (paramDialog != null)
      paramDialog.dismiss();
  }

  private static Dialog createProgressDialog(Context paramContext)
  {
    AlertDialog localAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(paramContext, R.style.Dialog)).create();
    if (ServiceClient.isContextAlive(paramContext))
    {
      localAlertDialog.show();
      Window localWindow = localAlertDialog.getWindow();
      localAlertDialog.setCanceledOnTouchOutside(false);
      localAlertDialog.setTitle(R.string.update_downloading);
      localWindow.setContentView(R.layout.progressdialog);
    }
    return localAlertDialog;
  }

  public Dialog createUpdateDialog(final Context paramContext, String paramString1, String paramString2, String paramString3, final String paramString4, final Handler paramHandler, final String paramString5)
  {
    final AlertDialog localAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(paramContext, R.style.Dialog)).create();
    if (ServiceClient.isContextAlive(paramContext))
    {
      localAlertDialog.show();
      Window localWindow = localAlertDialog.getWindow();
      localAlertDialog.setCanceledOnTouchOutside(false);
      localAlertDialog.setTitle(paramString1);
      int i = 0;
      if (paramString3 != null)
        i = Integer.parseInt(paramString3);
      switch (i)
      {
      case 1:
      {
        localWindow.setContentView(R.layout.updatedialog_one);
        TextView localTextView = (TextView)localWindow.findViewById(R.id.updatedialog_one_content);
        TextView localTextView2 = (TextView)localWindow.findViewById(R.id.updatedialog_one_title);
        ImageView localImageView = (ImageView)localWindow.findViewById(R.id.updatedialog_one_image);
        String str2 = paramContext.getFilesDir() + "/dialog_update_icon.png";
        Glide.with(paramContext).load(Uri.fromFile(new File(str2))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(localImageView);
        localTextView2.setText(paramString1);
        localTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        localTextView.setText(Html.fromHtml(paramString2));
        localTextView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView local9 = (TextView)localWindow.findViewById(R.id.updatedialog_one_btn);
        local9.setText(R.string.vpn_update_iknow);
        local9.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View paramAnonymousView)
          {
            localAlertDialog.dismiss();
          }
        });
        break;
      }
      case 2:
      {
        localWindow.setContentView(R.layout.updatedialog_one);
        TextView localTextView = (TextView)localWindow.findViewById(R.id.updatedialog_one_content);
        TextView local11 = (TextView)localWindow.findViewById(R.id.updatedialog_one_title);
        ImageView localImageView = (ImageView)localWindow.findViewById(R.id.updatedialog_one_image);
        String iconPath = paramContext.getFilesDir() + "/dialog_update_icon.png";
        Glide.with(paramContext).load(Uri.fromFile(new File(iconPath))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(localImageView);
        local11.setText(paramString1);
        localTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        localTextView.setText(Html.fromHtml(paramString2));
        localTextView.setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)localWindow.findViewById(R.id.updatedialog_one_btn)).setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View paramAnonymousView)
          {
            new ApkDownloadDialog(DialogFactory.createProgressDialog(paramContext), paramString4, paramContext);
            localAlertDialog.dismiss();
          }
        });
        break;
      }
      case 3:
      {
        localWindow.setContentView(R.layout.updatedialog_one);
        TextView localTextView = (TextView)localWindow.findViewById(R.id.updatedialog_one_content);
        TextView local13 = (TextView)localWindow.findViewById(R.id.updatedialog_one_title);
        ImageView localImageView = (ImageView)localWindow.findViewById(R.id.updatedialog_one_image);
        String str6 = paramContext.getFilesDir() + "/dialog_update_icon.png";
        Glide.with(paramContext).load(Uri.fromFile(new File(str6))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(localImageView);
        local13.setText(paramString1);
        localTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        localTextView.setText(Html.fromHtml(paramString2));
        localTextView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView local15 = (TextView)localWindow.findViewById(R.id.updatedialog_one_btn);
        local15.setText(R.string.vpn_update_iknow);
        local15.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View paramAnonymousView)
          {
            Message localMessage = Message.obtain();
            localMessage.what = 9;
            localMessage.obj = paramString5;
            paramHandler.sendMessage(localMessage);
            localAlertDialog.dismiss();
          }
        });
        break;
      }
      case 4:
      {
        localWindow.setContentView(R.layout.updatedialog_two);
        TextView localTextView = (TextView)localWindow.findViewById(R.id.updatedialog_two_content);
        TextView local17 = (TextView)localWindow.findViewById(R.id.updatedialog_two_title);
        ImageView localImageView = (ImageView)localWindow.findViewById(R.id.updatedialog_two_image);
        String str5 = paramContext.getFilesDir() + "/dialog_update_icon.png";
        Glide.with(paramContext).load(Uri.fromFile(new File(str5))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(localImageView);
        local17.setText(paramString1);
        localTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        localTextView.setText(Html.fromHtml(paramString2));
        localTextView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView local19 = (TextView)localWindow.findViewById(R.id.updatedialog_two_right_btn);
        TextView local21 = (TextView)localWindow.findViewById(R.id.updatedialog_two_left_btn);
        local19.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View paramAnonymousView)
          {
            new ApkDownloadDialog(DialogFactory.createProgressDialog(paramContext), paramString4, paramContext);
            localAlertDialog.dismiss();
          }
        });
        local21.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View paramAnonymousView)
          {
            Message localMessage = Message.obtain();
            localMessage.what = 9;
            localMessage.obj = paramString5;
            paramHandler.sendMessage(localMessage);
            localAlertDialog.dismiss();
          }
        });
        break;
      }
      case 5:
      {
        localWindow.setContentView(R.layout.updatedialog_two);
        TextView localTextView = (TextView)localWindow.findViewById(R.id.updatedialog_two_content);
        TextView local23 = (TextView)localWindow.findViewById(R.id.updatedialog_two_title);
        ImageView localImageView = (ImageView)localWindow.findViewById(R.id.updatedialog_two_image);
        String str4 = paramContext.getFilesDir() + "/dialog_update_icon.png";
        Glide.with(paramContext).load(Uri.fromFile(new File(str4))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(localImageView);
        local23.setText(paramString1);
        localTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        localTextView.setText(Html.fromHtml(paramString2));
        localTextView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView local25 = (TextView)localWindow.findViewById(R.id.updatedialog_two_right_btn);
        TextView local27 = (TextView)localWindow.findViewById(R.id.updatedialog_two_left_btn);
        local25.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View paramAnonymousView)
          {
            // Direct download for http links, Play Store for market links
            if ((paramString4 != null) && (paramString4.startsWith("http")))
            {
              new ApkDownloadDialog(DialogFactory.createProgressDialog(paramContext), paramString4, paramContext);
            }
            else if ((paramString4 != null) && (paramString4.startsWith("market")))
            {
              Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(paramString4));
              localIntent.setPackage("com.android.vending");
              try
              {
                paramContext.startActivity(localIntent);
              }
              catch (Exception localException)
              {
              }
            }
            localAlertDialog.dismiss();
          }
        });
        local27.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View paramAnonymousView)
          {
            localAlertDialog.dismiss();
          }
        });
        break;
      }
      default:
        break;
      }
    }
    return localAlertDialog;
  }

  public Dialog createRichDialog(final Context paramContext, JSONObject paramJSONObject, final Handler paramHandler, final int paramInt)
  {
    final AlertDialog localAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(paramContext, R.style.AlertRichDialog)).create();
    if ((paramJSONObject != null) && (ServiceClient.isContextAlive(paramContext)) && (!ServiceClient.isAppInBackground()))
    {
      localAlertDialog.show();
      Window localWindow2 = localAlertDialog.getWindow();
      localAlertDialog.setCanceledOnTouchOutside(false);
      localWindow2.setContentView(R.layout.alertrichdialog);
      TextView localTextView1 = (TextView)localWindow2.findViewById(R.id.alertrichdialog_title);
      ImageView localImageView1 = (ImageView)localWindow2.findViewById(R.id.alertrichdialog_image);
      TextView localTextView2 = (TextView)localWindow2.findViewById(R.id.alertrichdialog_content);
      TextView localTextView3 = (TextView)localWindow2.findViewById(R.id.alertrichdialog_one_btn);
      LinearLayout localLinearLayout = (LinearLayout)localWindow2.findViewById(R.id.alertrichdialog_two_btn);
      TextView localTextView4 = (TextView)localWindow2.findViewById(R.id.alertrichdialog_left_btn);
      TextView localTextView5 = (TextView)localWindow2.findViewById(R.id.alertrichdialog_right_btn);
      ImageView localImageView2 = (ImageView)localWindow2.findViewById(R.id.alertrichdialog_close);
      ImageView localImageView3 = (ImageView)localWindow2.findViewById(R.id.dialog_header_icon);
      ImageView localImageView4 = (ImageView)localWindow2.findViewById(R.id.dialog_body_icon);
      localImageView2.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          if (localAlertDialog != null)
            localAlertDialog.dismiss();
        }
      });
      try
      {
        String str4 = paramJSONObject.getString("dialog_title");
        String str2 = paramJSONObject.getString("dialog_pic_url");
        String str3 = paramJSONObject.getString("dialog_pic_name");
        String str1 = paramJSONObject.getString("dialog_content");
        int i = paramJSONObject.getInt("dialog_button_type");
        String str6 = paramJSONObject.getString("dialog_button_text");
        String str5 = paramJSONObject.getString("dialog_left_button_text");
        String str7 = paramJSONObject.getString("dialog_right_button_text");
        final String str10 = paramJSONObject.getString("dialog_button_url");
        final String str9 = paramJSONObject.getString("dialog_left_button_url");
        final String str8 = paramJSONObject.getString("dialog_right_button_url");
        final int i2 = paramJSONObject.getInt("dialog_button_action");
        final int i3 = paramJSONObject.getInt("dialog_left_button_action");
        final int i4 = paramJSONObject.getInt("dialog_right_button_action");
        int i5 = paramJSONObject.getInt("dialog_backgroud_type");
        localTextView1.setText(str4);
        if (i5 == 1)
        {
          localImageView3.setImageResource(R.drawable.dialog_red_header);
          localImageView4.setImageResource(R.drawable.dialog_red_body);
          localTextView3.setBackgroundResource(R.drawable.dialog_one_btn_shape_red);
          localTextView3.setTextColor(-1);
          localTextView4.setBackgroundResource(R.drawable.dialog_two_btn_shape_left_red);
          localTextView4.setTextColor(-6842473);
          localTextView5.setBackgroundResource(R.drawable.dialog_two_btn_shape_right_red);
          localTextView5.setTextColor(-1);
        }
        else if (i5 == 0)
        {
          localImageView3.setImageResource(R.drawable.dialog_blue_header);
          localImageView4.setImageResource(R.drawable.dialog_blue_body);
          localTextView3.setBackgroundResource(R.drawable.dialog_one_btn_shape_blue);
          localTextView3.setTextColor(-15227905);
          localTextView4.setBackgroundResource(R.drawable.dialog_two_btn_shape_left_blue);
          localTextView4.setTextColor(-6842473);
          localTextView5.setBackgroundResource(R.drawable.dialog_two_btn_shape_right_blue);
          localTextView5.setTextColor(-1);
        }
        String str14 = paramContext.getFilesDir() + "/" + str3;
        // Picture source: remote url, then bundled drawable of the same name, then local file
        if (!"no".equals(str2))
        {
          Glide.with(paramContext).load(str2).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(localImageView1);
        }
        else if ((str3 != null) && (str3.contains(".")))
        {
          String str15 = str3.substring(0, str3.indexOf("."));
          int k = paramContext.getResources().getIdentifier(str15, "drawable", paramContext.getPackageName());
          if (k != 0)
            Glide.with(paramContext).load(Integer.valueOf(k)).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(localImageView1);
          else
            Glide.with(paramContext).load(Uri.fromFile(new File(str14))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(localImageView1);
        }
        else
        {
          Glide.with(paramContext).load(Uri.fromFile(new File(str14))).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.color.transparent).dontAnimate().skipMemoryCache(true).into(localImageView1);
        }
        if (!"no".equals(str1))
        {
          localTextView2.setText(Html.fromHtml(str1));
          localTextView2.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
          localTextView2.setVisibility(8);
        }
        if (i == 1)
        {
          localTextView3.setVisibility(0);
          localLinearLayout.setVisibility(8);
          localTextView3.setText(str6);
          localTextView3.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View paramAnonymousView)
            {
              handleDialogAction(paramContext, localAlertDialog, i2, str10, null, null, paramHandler, paramInt);
            }
          });
        }
        else if (i == 2)
        {
          localTextView3.setVisibility(8);
          localLinearLayout.setVisibility(0);
          localTextView4.setText(str5);
          localTextView5.setText(str7);
          localTextView4.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View paramAnonymousView)
            {
              handleDialogAction(paramContext, localAlertDialog, i3, null, str9, null, paramHandler, paramInt);
            }
          });
          localTextView5.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View paramAnonymousView)
            {
              handleDialogAction(paramContext, localAlertDialog, i4, null, null, str8, paramHandler, paramInt);
            }
          });
        }
        localAlertDialog.show();
      }
      catch (JSONException localJSONException)
      {
      }
    }
    return localAlertDialog;
  }

  public void handleRichDialogButton(Context paramContext, JSONObject paramJSONObject, Handler paramHandler, int paramInt)
  {
    try
    {
      int i = paramJSONObject.getInt("dialog_button_type");
      String str = paramJSONObject.getString("dialog_button_url");
      int j = paramJSONObject.getInt("dialog_button_action");
      if (i == 1)
        handleDialogAction(paramContext, null, j, str, null, null, paramHandler, paramInt);
    }
    catch (JSONException localJSONException)
    {
    }
  }
}
