/*
 * Supplies the main pager's four fragments by index: connect, recharge, home and account. Only the
 * recharge slot depends on module flags.
 */
package cn.jiguang.gp.activities.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.jiguang.gp.access.ModuleFlags;
import cn.jiguang.gp.account.AccountFragment;
import cn.jiguang.gp.account.ConnectFragment;
import cn.jiguang.gp.account.HomeFragment;
import cn.jiguang.gp.account.RechargeFragment;
import cn.jiguang.gp.account.RechargeWebFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int pageIndex) {
        Fragment fragment = null;
        switch (pageIndex) {
            case 0: {
                fragment = new ConnectFragment();
                break;
            }
            case 1: {
                // Web recharge wins whenever it is enabled. The native page is used only when web
                // is off and native is on. With both off, the web page is still used.
                if(ModuleFlags.isWebRechargeEnabled()){
                    fragment=new RechargeWebFragment();
                }
                else if (ModuleFlags.isNativeRechargeEnabled()) {
                    fragment = new RechargeFragment();
                } else {
                    fragment = new RechargeWebFragment();
                }
                break;
            }
            case 2: {
                fragment = new HomeFragment();
                break;
            }
            case 3: {
                fragment = new AccountFragment();
                break;
            }
        }
        // An index outside 0 to 3 returns null; getCount keeps the pager within that range.
        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem.
        return 4;
    }
}
