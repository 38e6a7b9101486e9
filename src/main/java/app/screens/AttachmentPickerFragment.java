/*
 * Lets the user pick attachments in a bottom sheet and keeps only those that fit in one message.
 * onViewCreated binds the views and, outside mode 2, adds two tabs that switch mode.
 * onActivityCreated then builds the adapter, the GIF paging listener, the search watcher and the
 * carrier size limit before refreshList fills the grid. Item clicks flip selection and push
 * selected items onto compressQueue, which compresses one item at a time. onCompressed takes each
 * result and accepts it into selectedAttachments and selectedBytes if the limit allows, then
 * starts the next item; GIF pages arrive through giphyResponseHandler.
 */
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
 * Bottom sheet for picking attachments from one of three sources chosen by mode: 0 lists gallery
 * images through the loader, 1 lists GIFs from GiphyApi, 2 lists files under the "gif" folder on
 * external storage. Picked items are compressed one at a time and kept only while the running
 * total stays within maxMessageSize.
 */
public class AttachmentPickerFragment extends BottomSheetDialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, AttachmentItemListener
{
    public static final String TAG = "AttachmentPickerFragment";

    private ConstraintLayout recyclerViewWrap;
    private ConstraintLayout downloadAppWrap;
    private ConstraintLayout selectedFilesWrap;
    private ConstraintLayout searchGiphyWrap;
    /**
     * Items from device storage. onItemClick indexes into this list whenever mode is not 1, so it
     * must hold what the adapter shows.
     */
    private List<Attachment> storageAttachments = new ArrayList<>();
    /**
     * GIF results in adapter order. onItemClick indexes into this list when mode is 1.
     */
    private List<Attachment> gifAttachments = new ArrayList<>();
    /**
     * Attachments whose compressed file was accepted, in acceptance order; getSelectedFiles hands
     * out this same list object, so callers see later changes to it.
     */
    private List<Attachment> selectedAttachments = new ArrayList<>();
    private RecyclerView recyclerView;
    private PickerAdapter pickerAdapter;
    private TextView titleText;
    private TextView filesSizeText;
    private EditText searchGiphy;
    private ImageView searchGiphyClose;
    private ImageView searchGiphyBack;
    private Button doneButton;
    private ProgressBar progressBar;
    private EndlessScrollListener endlessScrollListener;

    /**
     * Count shown in the title. It rises on a selecting click and falls on deselection,
     * compression failure or size rejection, so it includes items still waiting in compressQueue.
     */
    private int selectedCount;
    /**
     * Current source, set from the arguments in onCreate and switched by the tab listener in
     * onViewCreated.
     */
    private int mode;
    /**
     * Total bytes of accepted attachments. It is kept in step with selectedAttachments and checked against maxMessageSize
     * before each new file is accepted.
     */
    private long selectedBytes;
    /**
     * Selected items waiting for compression. The head is the item being compressed, and
     * onCompressed removes it only when its result arrives.
     */
    private Queue<Attachment> compressQueue = new ArrayDeque<>();
    // default size limit in bytes, replaced by the carrier's limit when available
    private long maxMessageSize = 300000;
    /**
     * Current GIF query; empty means the trending feed is shown and paged instead of search
     * results.
     */
    private String searchText = "";
    /**
     * True when the next GIF response is a further page to append rather than a fresh query;
     * onLoadMore sets it and every text change clears it.
     */
    private boolean loadingMore;

    /**
     * Turns a GIF list response into attachments: each entry of the "data" array yields a
     * CopiedAttachment with the fixed_height url as the image and the fixed_height_downsampled url
     * as the preview.
     */
    private AsyncHttpResponseHandler giphyResponseHandler = new AsyncHttpResponseHandler()
    {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response)
        {
            // Any parse error, including one entry without an images object, lands in the empty
            // catch, so the whole page is dropped and the list stays as it was.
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

                // Paging appends. A new query clears gifAttachments, replaces the adapter contents and resets
                // the scroll listener so paging starts over. The adapter is changed only while GIF
                // mode is shown; otherwise gifAttachments keeps the results for the next visit.
                if (loadingMore)
                {
                    if (mode == 1)
                        pickerAdapter.addAttachments(newAttachments);
                }
                else
                {
                    gifAttachments.clear();
                    if (mode == 1)
                    {
                        pickerAdapter.replaceAttachments(newAttachments);
                        recyclerView.scrollToPosition(0);
                    }
                    endlessScrollListener.resetState();
                }

                // This runs after both branches so gifAttachments keeps the same order as the adapter.
                gifAttachments.addAll(newAttachments);
            }
            catch (Exception e)
            {
            }
        }

        // A failed request leaves the list and the paging state unchanged.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable)
        {
        }
    };

    /**
     * Every compression result, success or failure, is routed to onCompressed.
     */
    private CompressCallback compressCallback = o -> onCompressed(o);

    /**
     * Shows the views for the current mode and fills the adapter: mode 2 lists files under the gif
     * folder, mode 0 loads or reuses gallery images, and mode 1 attaches GIF paging and fetches
     * trending GIFs or reuses cached ones.
     */
    private void refreshList()
    {
        // The search bar is hidden first and shown again only in the GIF branch.
        searchGiphyWrap.setVisibility(View.GONE);
        if (mode == 2)
        {
            selectedFilesWrap.setVisibility(View.VISIBLE);
            File gifFolder = new File(Environment.getExternalStorageDirectory(), "gif");
            if (gifFolder.exists())
            {
                List<String> files = listFilesRecursive(gifFolder.listFiles());
                for (String file : files)
                {
                    storageAttachments.add(new Attachment(file));
                }

                // Called even for an empty folder, so the grid is emptied before the download
                // panel shows.
                pickerAdapter.replaceAttachments(storageAttachments);
                if (storageAttachments.size() > 0)
                {
                    recyclerViewWrap.setVisibility(View.VISIBLE);
                    return;
                }
            }
            // Reached when the folder is missing or holds no files.
            updateDownloadButton();
        }
        else if (mode == 0)
        {
            recyclerViewWrap.setVisibility(View.VISIBLE);
            // Removed so scrolling the gallery does not trigger onLoadMore and request GIF pages.
            recyclerView.removeOnScrollListener(endlessScrollListener);

            // The gallery is queried only once. Later switches reuse the cached storageAttachments.
            if (storageAttachments.isEmpty())
            {
                // Loader id 0 with this fragment as callbacks; rows come back in onLoadFinished,
                // which fills storageAttachments.
                LoaderManager.getInstance(this).initLoader(0, null, this);
            }
            else
            {
                pickerAdapter.replaceAttachments(storageAttachments);
            }
        }
        else
        {
            searchGiphyWrap.setVisibility(View.VISIBLE);
            recyclerViewWrap.setVisibility(View.VISIBLE);
            recyclerView.addOnScrollListener(endlessScrollListener);
            if (gifAttachments.isEmpty())
            {
                // The response arrives in giphyResponseHandler, which fills gifAttachments and the
                // adapter.
                GiphyApi.fetchTrendingGifs(0, giphyResponseHandler);
            }
            else
            {
                pickerAdapter.replaceAttachments(gifAttachments);
            }
        }
    }

    /**
     * Marks the item busy so a deselecting click keeps it queued, then starts compression; the
     * result comes back through compressCallback to onCompressed.
     */
    private void compressAttachment(Attachment attachment)
    {
        attachment.setProcessing(true);
        attachment.compress(requireContext(), compressCallback);
    }

    /**
     * Called once compressQueue is empty, undoing what onItemClick did when the first item was
     * queued.
     */
    private void hideProgress()
    {
        doneButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Flattens a directory tree into file paths, depth first in the order listFiles returns
     * entries; folders themselves are not listed. Example: gif/a.gif and gif/sub/b.gif give both
     * file paths, with sub's files placed where sub appeared.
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
     * Handles the result for the head of compressQueue. Null means compression failed; otherwise the result
     * is the path of the compressed file.
     */
    private void onCompressed(Object result)
    {
        // The head is the item whose compression just finished, because only the head is ever
        // compressing; with an empty queue the result has no owner and is ignored.
        Attachment attachment = compressQueue.poll();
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
            // The row is looked up in the list for the current mode, the same list onItemClick
            // indexes.
            pickerAdapter.notifyItemChanged((mode == 1 ? gifAttachments : storageAttachments).indexOf(attachment));
            // The item was counted when clicked, so the title count drops again here.
            titleText.setText(getString(R.string.selected_files, --selectedCount));
            Toast.makeText(requireContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // From here the attachment points at the compressed file, so that file's size is
            // measured and deleteFile removes it.
            attachment.setUri((String) result);
            File file = new File(attachment.getUri());
            // Example: with maxMessageSize 300000 and selectedBytes 250000, a 60000-byte file
            // gives 310000 and is rejected, while a 50000-byte file gives exactly 300000 and is
            // kept.
            if (selectedBytes + file.length() > maxMessageSize)
            {
                // The rejected file is deleted and the item shown unselected; selectedBytes is not
                // changed.
                attachment.deleteFile();
                pickerAdapter.deselectAttachment(attachment);
                titleText.setText(getString(R.string.selected_files, --selectedCount));
                Toast.makeText(requireContext(), getString(R.string.attach_size_reached), Toast.LENGTH_LONG).show();
            }
            else
            {
                selectedBytes += file.length();
                // Recorded so that deselecting the item subtracts exactly this amount from selectedBytes.
                attachment.setBytes(file.length());
                updateSelectedSize();
                selectedAttachments.add(attachment);
            }

            // Cleared only after the size decision, so isProcessing stays true until the outcome
            // is applied.
            attachment.setProcessing(false);
        }

        // The next item stays at the head of compressQueue while it compresses, so the next callback
        // polls it. Done stays disabled until the queue empties.
        if (compressQueue.size() > 0)
            compressAttachment(compressQueue.peek());
        else
            hideProgress();
    }

    /**
     * Back hides the keyboard as well as clearing the query.
     */
    private void onBackClick(View view)
    {
        resetSearch(true);
    }

    /**
     * Close clears the query but leaves the keyboard open.
     */
    private void onCloseClick(View view)
    {
        resetSearch(false);
    }

    /**
     * On finger lift in the search box, expands the sheet through the Material bottom sheet
     * container. Returning false lets the EditText still handle the touch and take focus.
     */
    private boolean onSearchTouch(View view, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            final AppCompatDialog dialog = (BottomSheetDialog) getDialog();
            if (dialog != null)
            {
                final View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null)
                {
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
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
     * With an empty query nothing is cleared or fetched; otherwise the text is cleared and
     * trending page 0 is requested.
     */
    private void resetSearch(boolean hideKeyboard)
    {
        if (hideKeyboard && getView() != null)
        {
            ViewUtils.hideKeyboard(requireActivity(), getView().getRootView());
        }

        if (!searchText.isEmpty())
        {
            searchGiphy.setText("");
            GiphyApi.fetchTrendingGifs(0, giphyResponseHandler);
        }
    }

    /**
     * Shows the panel whose button either offers a download, when a specific package is missing,
     * or keeps its default text on an orange background when it is installed.
     */
    private void updateDownloadButton()
    {
        Button downloadApp = downloadAppWrap.findViewById(R.id.gifem_button);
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

        downloadAppWrap.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the formatted total while anything is accepted. At zero the size text hides, but the
     * selected-files area stays visible in mode 2, where refreshList shows it unconditionally.
     */
    private void updateSelectedSize()
    {
        if (selectedBytes > 0)
        {
            filesSizeText.setVisibility(View.VISIBLE);
            filesSizeText.setText(FileUtils.formatFileSize(selectedBytes));
            selectedFilesWrap.setVisibility(View.VISIBLE);
        }
        else
        {
            filesSizeText.setVisibility(View.GONE);

            if (mode == 2)
                return;

            selectedFilesWrap.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after onViewCreated, so the bound views are available here. Sets up a two-column grid,
     * GIF paging, search handling and the carrier limit, then fills the list.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        pickerAdapter = new PickerAdapter(requireContext(), this);
        recyclerView.setAdapter(pickerAdapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireContext(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);

        // Dragging the grid hides the keyboard. onLoadMore requests the next page of whichever
        // feed is active, with loadingMore set so the handler appends.
        endlessScrollListener = new EndlessScrollListener(gridLayoutManager)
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
                loadingMore = true;
                if (searchText.isEmpty())
                {
                    GiphyApi.fetchTrendingGifs(page, giphyResponseHandler);
                }
                else
                {
                    GiphyApi.searchGifs(page, searchText, giphyResponseHandler);
                }
            }
        };

        searchGiphyBack.setOnClickListener(view -> onBackClick(view));
        searchGiphyClose.setOnClickListener(view -> onCloseClick(view));

        searchGiphy.addTextChangedListener(new TextWatcher()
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
                // Every edit starts a fresh query at page 0, so its response replaces the list
                // instead of appending, and each keystroke sends one request.
                loadingMore = false;
                searchText = s.toString();
                if (searchText.isEmpty())
                {
                    searchGiphyClose.setVisibility(View.GONE);
                    GiphyApi.fetchTrendingGifs(0, giphyResponseHandler);
                }
                else
                {
                    searchGiphyClose.setVisibility(View.VISIBLE);
                    GiphyApi.searchGifs(0, searchText, giphyResponseHandler);
                }
            }
        });

        searchGiphy.setOnTouchListener((view, event) -> onSearchTouch(view, event));

        // CarrierConfigManager exists from API 23, so older devices keep the default limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            CarrierConfigManager carrierConfigManager =
                    (CarrierConfigManager) requireContext().getSystemService(Context.CARRIER_CONFIG_SERVICE);

            try
            {
                PersistableBundle carrierConfig = carrierConfigManager.getConfig();
                if (carrierConfig != null)
                    maxMessageSize = carrierConfig.getInt("maxMessageSize", (int) maxMessageSize);
            }
            catch (SecurityException e)
            {

            }
        }

        // refreshList needs pickerAdapter and endlessScrollListener, so it must run after both are
        // created.
        refreshList();

        // Only a notice; the list is still built, and GIF requests simply fail.
        if (!ApiClient.isNetworkAvailable())
        {
            Toast.makeText(requireContext(), R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onViewCreated and refreshList branch on mode. With no argument, the mode is gallery.
        mode = requireArguments().getInt("type", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_attachment_picker, container);
    }

    /**
     * Returns the live list rather than a snapshot.
     */
    public List<Attachment> getSelectedFiles()
    {
        return selectedAttachments;
    }

    /**
     * Each row's DATA column is the image's file path, newest first as onCreateLoader orders them.
     * An empty cursor leaves storageAttachments and the adapter unchanged.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (data.moveToFirst())
        {
            storageAttachments.clear();
            do
            {
                storageAttachments.add(new Attachment(data.getString(data.getColumnIndex(MediaStore.Images.ImageColumns.DATA))));
            }
            while (data.moveToNext());

            pickerAdapter.replaceAttachments(storageAttachments);
        }
    }

    @Override
    public void onItemClick(int position)
    {
        List<Attachment> list = mode == 1 ? gifAttachments : storageAttachments;
        Attachment attachment = list.get(position);
        attachment.setSelected(!attachment.isSelected());
        if (attachment.isSelected())
        {
            compressQueue.add(attachment);
            // Size 1 means no other item is compressing, so this one starts now; otherwise
            // onCompressed starts it when it reaches the head.
            if (compressQueue.size() == 1)
            {
                doneButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                compressAttachment(attachment);
            }

            selectedCount++;
        }
        else if (compressQueue.contains(attachment))
        {
            // Not compressed yet. The head stays queued until its result arrives, so that
            // onCompressed polls the item it belongs to.
            selectedCount--;
            if (!attachment.isProcessing())
                compressQueue.remove(attachment);
        }
        else
        {
            selectedCount--;
            selectedBytes -= attachment.getBytes();
            attachment.deleteFile();
            updateSelectedSize();
            compressQueue.remove(attachment);
            selectedAttachments.remove(attachment);
        }

        titleText.setText(getString(R.string.selected_files, selectedCount));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }

    /**
     * Queries external images for file path and bucket name, without a filter, newest first by
     * date added.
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

    /**
     * Binds views only; adapter and listeners are attached later in onActivityCreated. Mode 2
     * returns before the tabs, so that source has no tab bar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        recyclerViewWrap = view.findViewById(R.id.recycler_view_wrap);
        downloadAppWrap = view.findViewById(R.id.download_app_wrap);
        selectedFilesWrap = view.findViewById(R.id.selected_files_wrap);
        searchGiphyWrap = view.findViewById(R.id.search_giphy_wrap);

        titleText = view.findViewById(R.id.title);
        titleText.setText(getString(R.string.selected_files, selectedCount));
        filesSizeText = view.findViewById(R.id.files_size);
        searchGiphy = searchGiphyWrap.findViewById(R.id.search_giphy);
        searchGiphyClose = searchGiphyWrap.findViewById(R.id.search_giphy_close);
        searchGiphyBack = searchGiphyWrap.findViewById(R.id.search_giphy_back);
        recyclerView = view.findViewById(R.id.recycler_view);
        doneButton = view.findViewById(R.id.done);
        progressBar = view.findViewById(R.id.progress_bar);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        if (mode == 2)
            return;

        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.giphy));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_image));

        // The image tab's icon starts light and turns accent while selected, using the single
        // Drawable captured here in both listener methods.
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
                mode = tab.getPosition() == 0 ? 1 : 0;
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

    /**
     * Removal callbacks from the adapter need no action here.
     */
    @Override
    public void onItemRemoved(int position)
    {

    }
}
