/*
 * Shows the FAQ as a dialog. The FAQ data string comes from resources, FaqDeserializer turns it
 * into items, and a FaqAdapter shows them in a vertical list. The close button dismisses the
 * dialog.
 */
package app.faq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.video_converter_compressor.R;

import java.util.ArrayList;

public class FaqDialogFragment extends DialogFragment implements View.OnClickListener {

    private RecyclerView faqList;
    private FaqAdapter faqAdapter;
    private View contentView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, before the dialog exists, so the style and theme take effect.
        setStyle(STYLE_NORMAL, R.style.FAQDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.faq_fragment_layout, container, false);
        ((ImageButton)view.findViewById(R.id.faq_dialog_close)).setOnClickListener(this);
        setupViews(view);
        return view;
    }

    private void setupViews(View root) {

        contentView = root.findViewById(android.R.id.content);
        faqList = (RecyclerView) root.findViewById(R.id.recyclerView);
        faqList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Declares that adapter changes do not alter the list's own size, so the list can skip
        // remeasuring itself when rows change.
        faqList.setHasFixedSize(true);
        // getActivity is used without a check, so this works only while the fragment is attached,
        // as it is during onCreateView.
        String faqJsonStr = getActivity().getResources().getString(R.string.faq_data);
        ArrayList<FaqItem> faqItems = FaqDeserializer.deserialize(getActivity(), faqJsonStr);
        faqAdapter = new FaqAdapter(getActivity());
        faqAdapter.setItems(faqItems);
        faqList.setAdapter(faqAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.faq_dialog_close:
                dismiss();
                break;
        }
    }
}
