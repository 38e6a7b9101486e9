/*
 * Shows a list of SMS threads that a long press switches into a multi-select mode with a sliding
 * options bar. onViewCreated builds the adapter, wires the list, create button and promo card, and
 * loads the slide animations. The adapter reports clicks through itemListener and content changes
 * through listUpdateListener, which subclasses handle in onListUpdated. In selection mode each
 * click flags or unflags a thread, and updateSelectionUi recomputes shouldMute for
 * toggleMuteSelected. exitSelectionMode slides the bar away and brings the create button back
 * after a delay. The host must be a FlavourMainActivity, which onAttach enforces.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.AdsApplication;
import app.camera.SmsProvider;
import app.ui.lists.SmsThreadAdapter;
import app.messaging.sms.ViewUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.activities.FlavourMainActivity;
import com.evtavia.schedule.android.helpers.CustomLinearLayoutManager;
import com.evtavia.schedule.android.models.Contact;
import com.evtavia.schedule.android.models.Message;

import listeners.AttachmentItemListener;
import listeners.ListUpdateListener;

public abstract class BaseSmsFragment extends Fragment {

    /**
     * Set in onAttach and used for the action bar title, the ad banner and the contacts permission
     * request.
     */
    FlavourMainActivity mainActivity;

    SmsThreadAdapter adapter;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    ConstraintLayout moreOptionsLayout;
    FloatingActionButton createMessageButton;
    /**
     * The thread hit by the last click, or null when the position was out of range or not a
     * Message. Subclasses read it right after calling super.onItemClicked.
     */
    Message selectedThread;

    private ConstraintLayout promoCard;

    private Animation slideUpAnimation, slideDownAnimation;

    /**
     * True when at least one selected thread's contact is unmuted, so the button mutes them all.
     * False when every selected contact is muted, so the button unmutes them.
     */
    private boolean shouldMute;
    /**
     * Tracks whether the options bar has been slid away, so the slide-up animation plays on the
     * first selection only, not on every later click.
     */
    private boolean optionsHidden = true;
    private boolean schedulerAppInstalled;


    private final ListUpdateListener listUpdateListener = this::onListUpdated;
    /**
     * Forwards adapter clicks to onItemClicked and onItemLongClicked, so subclasses hook in by
     * overriding those public methods.
     */
    private final AttachmentItemListener itemListener = new AttachmentItemListener() {
        @Override
        public void onItemClick(int i) {
            BaseSmsFragment.this.onItemClicked(i);
        }

        @Override
        public void onItemLongClick(int i) {
            BaseSmsFragment.this.onItemLongClicked(i);
        }
    };

    /**
     * Toggle selection of the SMS thread at the position
     *
     * @param position of message to flag
     */
    private void toggleSelection(int position) {
        // Cleared first, so a click outside the list or on a non-message item leaves
        // selectedThread null, which callers read as nothing selected.
        selectedThread = null;
        if(position >= 0 && position < adapter.getItemCount()) {
            Object item = adapter.getCurrentList().get(position);
            if(!(item instanceof Message)) {
                // only messages are selectable
                return;
            }
            selectedThread = (Message) item;
            // Outside selection mode only selectedThread is set, and the subclass decides what a
            // plain click does.
            if(adapter.getSelectionMode()) {
                // flag
                selectedThread.setFlagged(!selectedThread.isFlagged());
                if(selectedThread.isFlagged()) {
                    adapter.addSelected(selectedThread);
                } else {
                    adapter.removeSelected(selectedThread);
                }
                // update ui
                adapter.notifyItemChanged(position);
                mainActivity.setActionBarTitle(getString(R.string.selected_items, adapter.getSelectedThreads().size()));
                updateSelectionUi();
            }
        }
    }

    private void updateSelectionUi() {
        // When the last thread is unflagged, the bar slides down, and the animation listener sets
        // it to GONE once the animation ends.
        if(adapter.getSelectedThreads().size() == 0) {
            optionsHidden = true;
            moreOptionsLayout.startAnimation(slideDownAnimation);
        } else {
            if(optionsHidden) {
                optionsHidden = false;
                moreOptionsLayout.setVisibility(View.VISIBLE);
                moreOptionsLayout.startAnimation(slideUpAnimation);
            }
            // show menu, check if all muted
            int mutedCount = 0;
            for(Message message : adapter.getSelectedThreads()) {
                Contact contact = message.getContact();
                if(contact.isMuted()) {
                    mutedCount++;
                }
            }
            // Example: with 3 threads selected and 2 of them muted, 2 != 3 gives shouldMute true
            // and the button offers mute. With all 3 muted it gives false and the button offers
            // allow.
            shouldMute = mutedCount != adapter.getSelectedThreads().size();
            // change button icons
            @DrawableRes int icon = shouldMute ? R.drawable.ic_volume_off : R.drawable.ic_volume_on;
            @StringRes int text = shouldMute ? R.string.mute : R.string.allow;
            Button mute = moreOptionsLayout.findViewById(R.id.mute);
            mute.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(requireContext(), icon), null, null);
            mute.setText(text);
        }
    }

    private void showCreateButton() {
        createMessageButton.show();
        // show promo if needed
        if(!AdsApplication.areAdsRemoved()) {
            mainActivity.setAdBannerVisibility(View.VISIBLE);
            if(!schedulerAppInstalled) {
                promoCard.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onCreateMessageClicked(View view) {
        // Creating a message needs this app to be the default SMS app; otherwise the click does
        // nothing.
        if (!SmsProvider.isDefaultSmsApp(mainActivity)) {
            return;
        }
        mainActivity.requestContactsPermission();
    }

    private void onSchedulerPromoClicked(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.sms_scheduler_play_store_url))));
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // check main activity
        if (context instanceof FlavourMainActivity) {
            mainActivity = (FlavourMainActivity) context;
        } else {
            // Any other host fails here at attach time rather than later on a null mainActivity.
            throw new ClassCastException(context + " must be an instance of MainActivity");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progress_bar);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(mainActivity);
        adapter = new SmsThreadAdapter(listUpdateListener, itemListener);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        moreOptionsLayout = view.findViewById(R.id.more_options);

        // add listener for create message button
        createMessageButton = view.findViewById(R.id.create_message);
        createMessageButton.setOnClickListener(this::onCreateMessageClicked);

        // add listener for scheduler button
        promoCard = view.findViewById(R.id.sms_scheduler);
        promoCard.setOnClickListener(this::onSchedulerPromoClicked);

        // load animations for more options
        slideUpAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_up);
        slideDownAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_down);
        // once slid down, the options are hidden so they take no touches
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                moreOptionsLayout.clearAnimation();
                moreOptionsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // check promo
        schedulerAppInstalled = ViewUtils.isPackageInstalled(mainActivity.getPackageManager(), "sk.forbis.scheduler");
        // showCreateButton repeats this same check when selection mode ends.
        if(!AdsApplication.areAdsRemoved() && !schedulerAppInstalled) {
            promoCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check if selection mode is active
     *
     * @return true if selection mode activated
     */
    public boolean isSelectionMode() {
        return adapter.getSelectionMode();
    }

    public void hidePromo() {
        promoCard.setVisibility(View.GONE);
    }

    /**
     * Exit selection mode
     */
    public boolean exitSelectionMode() {
        // Returns true only when selection mode was active, so a caller can tell whether the call
        // did anything. The null check covers calls made before the view exists.
        if(adapter != null && adapter.getSelectionMode()) {
            // hide additional options
            optionsHidden = true;
            // With nothing selected the bar has already slid down, so the animation is not played
            // again.
            if(adapter.getSelectedThreads().size() > 0) {
                moreOptionsLayout.startAnimation(slideDownAnimation);
            }
            adapter.reloadSmsCopies();
            mainActivity.setActionBarTitle(getString(R.string.app_name));
            // show default options with a slight delay
            new Handler().postDelayed(this::showCreateButton, 400);
            return true;
        }
        return false;
    }

    /**
     * Called by the adapter through listUpdateListener whenever its list content changes.
     */
    public abstract void onListUpdated();

    public abstract void onDeleteRequested();

    /**
     * Applies shouldMute, as computed by the last updateSelectionUi, as the new muted state for
     * every selected contact. Messages no longer in the current list are saved but not redrawn.
     */
    public void toggleMuteSelected() {
        for(Message message : adapter.getSelectedThreads()) {
            Contact contact = message.getContact();
            // setMuted returns the contact, so the new state is saved in the same chain.
            contact.setMuted(shouldMute).saveToPreferences();
            int index = adapter.getCurrentList().indexOf(message);
            // notify about mute list change
            if(index >= 0) {
                adapter.notifyItemChanged(index);
            }
        }
        // Leaving selection mode reloads the adapter's copies and restores the title, the create
        // button and the ads.
        exitSelectionMode();
    }

    public void onItemClicked(int position) {
        toggleSelection(position);
    }

    @SuppressLint("RestrictedApi")
    public void onItemLongClicked(int position) {
        // A second long press is ignored, so it cannot toggle a thread that a click already
        // toggled.
        if(adapter.getSelectionMode()) {
            // already in selection mode, exit
            return;
        }
        adapter.setSelectionMode(true);
        // The bar is made visible at once, but optionsHidden stays true, so the first
        // updateSelectionUi still plays the slide-up animation.
        moreOptionsLayout.setVisibility(View.VISIBLE);
        createMessageButton.setVisibility(View.GONE);
        promoCard.setVisibility(View.GONE);
        mainActivity.setAdBannerVisibility(View.GONE);
        // toggle selection directly
        toggleSelection(position);
    }
}
