package se.bratato.activity.addetail;

import android.view.View;

import com.efritin.R;

import se.bratato.account.AccountManager;
import se.bratato.activity.postedit.PostEditAdActivity;
import se.bratato.api.models.response.SimpleAd;
import se.bratato.fragment.SignInDialog;

class AdDetailActivityClosure44 implements View.OnClickListener {
    final AdDetailActivity activity;

    AdDetailActivityClosure44(AdDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        final SimpleAd ad = activity.adNavigator.getCurrentAd();
        if (AccountManager.INSTANCE.isLoggedIn()) {
            startEditIfOwner(ad);
        } else {
            SignInDialog signInDialog = new SignInDialog.SignInDialogBuilder()
                    .title(activity.getString(R.string.sign_in_required_my_ads_swap))
                    .text(activity.getString(R.string.sign_in_required_my_ads_swap)).build();
            signInDialog.show(activity.getSupportFragmentManager(), "sign_in_dialog");
            signInDialog.setListener(new SignInDialog.SignInDialogListener() {
                @Override
                public void onSuccess() {
                    startEditIfOwner(ad);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    final void startEditIfOwner(SimpleAd ad) {
        if (AccountManager.isCurrentAccount(ad.getAccount().getId())) {
            // Request code 2: edit the ad
            activity.startActivityForResult(PostEditAdActivity.createIntent(activity, ad.getId()), 2);
        }
    }
}
