/*
 * Hosts a chart screen: it inflates a layout holding an anchor view and places a ChartFragment
 * there through its child fragment manager, so the chart's lifecycle follows this fragment. The
 * host context must implement RadioInterface, which onAttach checks before anything else runs.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvenia.primantennafm.R;

import callback.RadioInterface;

public class ChartWrapperFragment extends Fragment
{
    public static final String TAG =  ChartWrapperFragment.class.getSimpleName();

    /** @noinspection unused*/
    private RadioInterface listener;
    View rootView;

    /** @noinspection unused*/
    private String firstArg;
    /** @noinspection unused*/
    private String secondArg;

    public ChartWrapperFragment()
    { }

    /**
     * Returns an instance with no arguments bundle, so getArguments() is null in onCreate and both
     * argument fields stay null.
     */
    public static ChartWrapperFragment newInstance()
    {
        return new ChartWrapperFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.chart_fragment_wrapper, container, false);
        // A recreated view keeps the chart that the child fragment manager restored
        if (getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor) != null) {
            return rootView;
        }
        // commit() only schedules the transaction, so the chart is added after this method
        // returns; its back stack entry is named with MenuFragment's tag and lives on the child
        // stack.
        ChartFragment chartFragment = ChartFragment.newInstance();

        // The child fragment manager ties the chart to this fragment.
        getChildFragmentManager().beginTransaction()
                                 .replace(R.id.chart_wrapper_anchor, chartFragment, ChartFragment.TAG)
                                 .addToBackStack(MenuFragment.TAG)
                                 .commit();
        return rootView;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Attaching to a host that does not implement RadioInterface fails with a
        // RuntimeException.
        if (context instanceof RadioInterface)
        {
            listener = (RadioInterface) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
         listener = null;
    }
}
