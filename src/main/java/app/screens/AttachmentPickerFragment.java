package app.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.telephony.CarrierConfigManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.evtavia.schedule.android.R;
import com.evtavia.schedule.android.models.Attachment;
import com.evtavia.schedule.android.models.CopiedAttachment;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.messaging.sms.GiphyApi;
import app.messaging.sms.ViewUtils;
import app.messaging.sms.EndlessScrollListener;
import app.ui.lists.PickerAdapter;
import listeners.AttachmentItemListener;
import callbacks.CompressCallback;
import app.camera.FileUtils;
import network.ApiClient;

/**
 * Bottom sheet for picking attachments from one of three sources chosen by b1: 0 lists gallery
 * images through the loader, 1 lists GIFs from GiphyApi, 2 lists files under the "gif" folder on
 * external storage. Picked items are compressed one at a time and kept only while the running
 * total stays within d1.
 */
public class AttachmentPickerFragment extends BottomSheetDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, AttachmentItemListener
{
    public static final String TAG = "s9.j";

    private ConstraintLayout I0;
    private ConstraintLayout J0;
    private ConstraintLayout K0;
    private ConstraintLayout L0;
    /**
     * Items from device storage. onItemClick indexes into this list whenever b1 is not 1, so it
     * must hold what the adapter shows.
     */
    private List<Attachment> M0 = new ArrayList<>();
    /**
     * GIF results in adapter order. onItemClick indexes into this list when b1 is 1.
     */
    private List<Attachment> N0 = new ArrayList<>();
    /**
     * Attachments that were compressed and fit under the size limit. getSelectedFiles returns this
     * list.
     */
    private List<Attachment> O0 = new ArrayList<>();
    private RecyclerView P0;
    private PickerAdapter Q0;
    private TextView R0;
    private TextView S0;
    private EditText T0;
    private ImageView U0;
    private ImageView V0;
    private Button X0;
    private ProgressBar Y0;
    private EndlessScrollListener Z0;

    /**
     * Count of selected items shown in the title.
     */
    private int a1;
    /**
     * Source mode as described for the class. It is set from the "type" argument and changed by
     * the tabs.
     */
    private int b1;
    /**
     * Total bytes of accepted attachments. It is kept in step with O0 and checked against d1
     * before each new file is accepted.
     */
    private long c1;
    /**
     * Items waiting for compression. The head is the item being compressed, so onCompressed polls
     * it and only one compression runs at a time.
     */
    private Queue<Attachment> W0 = new ArrayDeque<>();
    // default size limit in bytes, replaced by the carrier's limit when available
    private long d1 = 300000;
    /**
     * Current search text. Empty means trending GIFs are requested.
     */
    private String e1 = "";
    /**
     * True while endless scrolling appends a page, false for a fresh query that replaces the list.
     */
    private boolean f1;

    /**
     * Each entry in "data" gives a fixed_height URL for the attachment and a
     * fixed_height_downsampled URL for its preview. A parse error leaves the list as it was.
     */
    private AsyncHttpResponseHandler g1 = new AsyncHttpResponseHandler()
    {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(new String(response));
                JSONArray jsonArray = jsonObject.getJSONArray("data");

                List<Attachment> newAttachments = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject imagesObject = jsonArray.getJSONObject(i).getJSONObject("images");
                    JSONObject originalImageObject = imagesObject.getJSONObject("fixed_height");
                    JSONObject previewImageObject = imagesObject.getJSONObject("fixed_height_downsampled");

                    newAttachments.add(new CopiedAttachment(
                            originalImageObject.getString("url"), previewImageObject.getString("url")));
                }

                // Paging appends. A new query clears N0, replaces the adapter contents and resets
                // the scroll listener so paging starts over. The adapter is changed only while GIF
                // mode is shown; otherwise N0 keeps the results for the next visit.
                if (f1)
                {
                    if (b1 == 1)
                        Q0.addAttachments(newAttachments);
                }
                else
                {
                    N0.clear();
                    if (b1 == 1)
                    {
                        Q0.replaceAttachments(newAttachments);
                        P0.scrollToPosition(0);
                    }
                    Z0.resetState();
                }

                // This runs after both branches so N0 keeps the same order as the adapter.
                N0.addAll(newAttachments);
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable)
        {
        }
    };

    private CompressCallback compressCallback = o -> onCompressed(o);

    /**
     * Shows the views and list for the current mode. The search bar is hidden unless GIF mode
     * turns it on again.
     */
    private void refreshList()
    {
        L0.setVisibility(View.GONE);
        // In folder mode the selection panel is always visible. When the folder is missing or
        // holds no files, the download button is shown instead of the list.
        if (b1 == 2)
        {
            K0.setVisibility(View.VISIBLE);
            File gifFolder = new File(Environment.getExternalStorageDirectory(), "gif");
            if (gifFolder.exists())
            {
                List<String> files = listFilesRecursive(gifFolder.listFiles());
                for (String file : files)
                {
                    M0.add(new Attachment(file));
                }

                Q0.replaceAttachments(M0);
                if (M0.size() > 0)
                {
                    I0.setVisibility(View.VISIBLE);
                    return;
                }
            }
            updateDownloadButton();
        }
        else if (b1 == 0)
        {
            I0.setVisibility(View.VISIBLE);
            P0.removeOnScrollListener(Z0);

            // The gallery is queried only once. Later switches reuse the cached M0.
            if (M0.isEmpty())
            {
                LoaderManager.getInstance(this).initLoader(0, null, this);
            }
            else
            {
                Q0.replaceAttachments(M0);
            }
        }
        else
        {
            L0.setVisibility(View.VISIBLE);
            I0.setVisibility(View.VISIBLE);
            P0.addOnScrollListener(Z0);
            // Trending GIFs are fetched only on the first visit. After that the cached results are
            // shown.
            if (N0.isEmpty())
            {
                GiphyApi.fetchTrendingGifs(0, g1);
            }
            else
            {
                Q0.replaceAttachments(N0);
            }
        }
    }

    /**
     * Marks the item busy. The result arrives in onCompressed.
     */
    private void compressAttachment(Attachment attachment)
    {
        attachment.setProcessing(true);
        attachment.compress(requireContext(), compressCallback);
    }

    private void hideProgress()
    {
        X0.setEnabled(true);
        Y0.setVisibility(View.GONE);
    }

    /**
     * Flattens a folder tree into file paths, depth first. Directories themselves are not listed.
     */
    private List<String> listFilesRecursive(File[] directory)
    {
        List<String> paths = new ArrayList<>();
        // listFiles() returns null when a folder cannot be read
        if (directory == null)
        {
            return paths;
        }

        for (File file : directory)
        {
            if (file.isDirectory())
            {
                paths.addAll(listFilesRecursive(file.listFiles()));
            }
            else
            {
                paths.add(file.getPath());
            }
        }

        return  paths;
    }

    /**
     * Handles the result for the head of W0. Null means compression failed; otherwise the result
     * is the path of the compressed file.
     */
    private void onCompressed(Object result)
    {
        Attachment attachment = W0.poll();
        if (attachment == null)
            return;

        if (!attachment.isSelected())
        {
            // Deselected while it was compressed: its file is not kept
            attachment.setProcessing(false);
            if (result != null)
                new File((String) result).delete();
        }
        else if (result == null)
        {
            attachment.setProcessing(false);
            attachment.setSelected(false);
            Q0.notifyItemChanged((b1 == 1 ? N0 : M0).indexOf(attachment));
            R0.setText(getString(R.string.selected_files, --a1));
            Toast.makeText(requireContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }
        else
        {
            attachment.setUri((String) result);
            File file = new File(attachment.getUri());
            // The file is kept only if it fits with what is already taken. Example: with 250000
            // bytes taken and a limit of 300000, a 60000-byte file gives 310000 and is rejected.
            if (c1 + file.length() > d1)
            {
                attachment.deleteFile();
                Q0.deselectAttachment(attachment);
                R0.setText(getString(R.string.selected_files, --a1));
                Toast.makeText(requireContext(), getString(R.string.attach_size_reached), Toast.LENGTH_LONG).show();
            }
            else
            {
                c1 += file.length();
                // Recorded so that deselecting the item subtracts exactly this amount from c1.
                attachment.setBytes(file.length());
                updateSelectedSize();
                O0.add(attachment);
            }

            attachment.setProcessing(false);
        }

        // The next item stays at the head of W0 while it compresses, so the next callback
        // polls it. Done stays disabled until the queue empties.
        if (W0.size() > 0)
            compressAttachment(W0.peek());
        else
            hideProgress();
    }

    private void onBackClick(View view)
    {
        resetSearch(true);
    }

    private void onCloseClick(View view)
    {
        resetSearch(false);
    }

    /**
     * On finger lift, STATE_EXPANDED is passed to the sheet's behavior. Returning false lets the
     * search field handle the touch as usual.
     */
    private boolean onSearchTouch(View view, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            final AppCompatDialog d = (BottomSheetDialog) getDialog();
            if (d != null)
            {
                final View view1 = d.findViewById(R.id.design_bottom_sheet);
                if (view1 != null)
                {
                    BottomSheetBehavior.from(view1).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        }

        return false;
    }

    /**
     * The type goes into the arguments and is read back in onCreate. Use 0, 1 or 2 as described for the
     * class.
     */
    public static AttachmentPickerFragment newInstance(int type)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        AttachmentPickerFragment fragment = new AttachmentPickerFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Hides the keyboard only when asked. The search is cleared only if there is text.
     */
    private void resetSearch(boolean hideKeyboard)
    {
        if (hideKeyboard && getView() != null)
        {
            ViewUtils.hideKeyboard(requireActivity(), getView().getRootView());
        }

        if (!e1.isEmpty())
        {
            T0.setText("");
            GiphyApi.fetchTrendingGifs(0, g1);
        }
    }

    /**
     * With the checked package missing, the button gets the download text and the blue background;
     * otherwise it gets the orange one. Either way the wrap is shown.
     */
    private void updateDownloadButton()
    {
        Button downloadApp = J0.findViewById(R.id.gifem_button);
        if (!ViewUtils.isPackageInstalled(requireContext().getPackageManager(), "com.example.gifapp"))
        {
            downloadApp.setText(R.string.gifem_download);
            downloadApp.setBackground(getResources().
                    getDrawable(R.drawable.rounded_btn_gifem_blue));
        }
        else
        {
            downloadApp.setBackground(getResources().
                    getDrawable(R.drawable.rounded_btn_gifem_orange));
        }

        J0.setVisibility(View.VISIBLE);
    }

    /**
     * The total size is shown only when something is selected. In folder mode the selection panel
     * stays visible even at zero, matching refreshList.
     */
    private void updateSelectedSize()
    {
        if (c1 > 0)
        {
            S0.setVisibility(View.VISIBLE);
            S0.setText(FileUtils.formatFileSize(c1));
            K0.setVisibility(View.VISIBLE);
        }
        else
        {
            S0.setVisibility(View.GONE);

            if (b1 == 2)
                return;

            K0.setVisibility(View.GONE);
        }
    }

    /**
     * This uses the views bound in onViewCreated, so it must run after that. It sets up the grid,
     * paging, search and size limit, then fills the list.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Q0 = new PickerAdapter(requireContext(), this);
        P0.setAdapter(Q0);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireContext(), 2);
        P0.setLayoutManager(gridLayoutManager);
        P0.setHasFixedSize(true);

        // Hides the keyboard as soon as the user drags the list, and loads further pages of
        // trending or search results.
        Z0 = new EndlessScrollListener(gridLayoutManager)
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                {
                    if (getView() != null)
                    {
                        ViewUtils.hideKeyboard(requireActivity(), getView().getRootView());
                    }
                }
            }

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view)
            {
                // Set before the request so the response is appended rather than replacing the
                // list.
                f1 = true;
                if (e1.isEmpty())
                {
                    GiphyApi.fetchTrendingGifs(page, g1);
                }
                else
                {
                    GiphyApi.searchGifs(page, e1, g1);
                }
            }
        };

        V0.setOnClickListener(view -> onBackClick(view));
        U0.setOnClickListener(view -> onCloseClick(view));

        T0.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit starts again at page 0 and replaces the list.
                f1 = false;
                e1 = s.toString();
                if (e1.isEmpty())
                {
                    U0.setVisibility(View.GONE);
                    GiphyApi.fetchTrendingGifs(0, g1);
                }
                else
                {
                    U0.setVisibility(View.VISIBLE);
                    GiphyApi.searchGifs(0, e1, g1);
                }
            }
        });

        T0.setOnTouchListener((view, event) -> onSearchTouch(view, event));

        // CarrierConfigManager exists from API 23. On older devices the default limit stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            CarrierConfigManager carrierConfigManager =
                    (CarrierConfigManager) requireContext().getSystemService(Context.CARRIER_CONFIG_SERVICE);

            // Reading the carrier config can throw SecurityException, in which case the default
            // limit is kept.
            try
            {
                PersistableBundle megabyteKBBundle = carrierConfigManager.getConfig();
                if (megabyteKBBundle != null)
                    d1 = megabyteKBBundle.getInt("maxMessageSize", (int) d1);
            }
            catch (SecurityException e)
            {

            }
        }

        refreshList();

        if (!ApiClient.isNetworkAvailable())
        {
            Toast.makeText(requireContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onViewCreated and refreshList branch on b1. With no argument, the mode is gallery.
        b1 = requireArguments().getInt("type", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_attachment_picker, container);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Attachment> getSelectedFiles()
    {
        return O0;
    }

    /**
     * Collects file paths, newest first as ordered in onCreateLoader. An empty cursor leaves the
     * adapter unchanged.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (data.moveToFirst())
        {
            M0.clear();
            do
            {
                M0.add(new Attachment(data.getString(data.getColumnIndex(MediaStore.Images.ImageColumns.DATA))));
            }
            while (data.moveToNext());

            Q0.replaceAttachments(M0);
        }
    }

    /**
     * Selecting queues the item and starts compression only if the queue was empty. Deselecting
     * takes back its bytes, file and queue entries.
     */
    @Override
    public void onItemClick(int position)
    {
        // This is the list refreshList gave the adapter, so positions line up.
        List<Attachment> list = b1 == 1 ? N0 : M0;
        Attachment attachment = list.get(position);
        attachment.setSelected(!attachment.isSelected());
        if (attachment.isSelected())
        {
            W0.add(attachment);
            if (W0.size() == 1)
            {
                X0.setEnabled(false);
                Y0.setVisibility(View.VISIBLE);
                compressAttachment(attachment);
            }

            a1++;
        }
        else if (W0.contains(attachment))
        {
            // Not compressed yet. The head stays queued until its result arrives, so that
            // onCompressed polls the item it belongs to.
            a1--;
            if (!attachment.isProcessing())
                W0.remove(attachment);
        }
        else
        {
            a1--;
            c1 -= attachment.getBytes();
            attachment.deleteFile();
            updateSelectedSize();
            W0.remove(attachment);
            O0.remove(attachment);
        }

        R0.setText(getString(R.string.selected_files, a1));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }

    /**
     * Queries the file path and bucket name of external images, newest first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        String[] projection = new String[]
        {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        };

        return new CursorLoader
        (
            requireContext(),
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
             null,
             null,
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        I0 = view.findViewById(R.id.recycler_view_wrap);
        J0 = view.findViewById(R.id.download_app_wrap);
        K0 = view.findViewById(R.id.selected_files_wrap);
        L0 = view.findViewById(R.id.search_giphy_wrap);

        R0 = view.findViewById(R.id.title);
        R0.setText(getString(R.string.selected_files, a1));
        S0 = view.findViewById(R.id.files_size);
        T0 = L0.findViewById(R.id.search_giphy);
        U0 = L0.findViewById(R.id.search_giphy_close);
        V0 = L0.findViewById(R.id.search_giphy_back);
        P0 = view.findViewById(R.id.recycler_view);
        X0 = view.findViewById(R.id.done);
        Y0 = view.findViewById(R.id.progress_bar);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        // Folder mode has no tabs, so the tab setup below is skipped.
        if (b1 == 2)
            return;

        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.giphy));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_image));

        TabLayout.Tab tab = tabLayout.getTabAt(1);
        Objects.requireNonNull(tab);
        Drawable tabIcon = tab.getIcon();
        tabIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.color_text_light)
                , PorterDuff.Mode.SRC_IN);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // A getPosition() of 0 gives mode 1, any other value gives mode 0, and the list is rebuilt
                // for it.
                b1 = tab.getPosition() == 0 ? 1 : 0;
                refreshList();
                if (tab.getPosition() == 1)
                {
                    tabIcon.setColorFilter(androidx.core.content.ContextCompat
                            .getColor(requireContext(), R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                if (tab.getPosition() == 1)
                {
                    tabIcon.setColorFilter(androidx.core.content.ContextCompat
                            .getColor(requireContext(), R.color.color_text_light), PorterDuff.Mode.SRC_IN);
                }
            }
        });
    }

    @Override
    public void onItemRemoved(int position)
    {

    }
}
