/*
 * Shows the strongest detected signals as a row of three cards, updated from incoming scan
 * messages. onCreateView finds the card container, and onViewCreated then adds the cards to it, so
 * the card array holds nulls until the view exists. accept sends scan and fine results to
 * updateMaxSignalsView. That method ranks the signals by RSSI, fills the cards from index 0 and
 * clears the cards that are left over.
 */
package ru.ixsatia.uavconfdetector.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.ixsatia.uavconfdetector.R;
import ru.ixsatia.uavconfdetector.views.ScanResultCard;
import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.FineResultMsg;
import ru.ixsatia.uavconfdetpojo.msg.Msg;
import ru.ixsatia.uavconfdetpojo.msg.ScanResultMsg;

public class SplitFragment extends Fragment implements Consumer<Msg> {

    /**
     * Sets both how many cards are built and how many signals are shown at once.
     */
    private static final int MAX_SCAN_CARD_VIEWS = 3;

    LinearLayout signalCardsLayout;

    /**
     * Index 0 always shows the strongest signal. Higher indexes show weaker ones or are cleared.
     */
    ScanResultCard[] scanResultCards = new ScanResultCard[MAX_SCAN_CARD_VIEWS];

    public SplitFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_split, container, false);

        initViews(view);

        return view;
    }

    /**
     * This runs after onCreateView, so signalCardsLayout is already set when addScanResultCardView
     * appends cards to it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        for (int i = 0; i < scanResultCards.length; ++i) {
            scanResultCards[i] = addScanResultCardView();
        }

    }

    public void initViews(View view) {
        signalCardsLayout = view.findViewById(R.id.maxSignals);
    }


    /**
     * Schedules 19 fake updates, one per second from 2 s to 20 s. Each holds three 5900 results
     * with RSSI -95, -65 and -75 and a random type, so the cards show -65, -75 and -95 from left
     * to right.
     */
    private void runBlinkTest() {
        Random r = new Random();

        SigType[] sigTypes = new SigType[]{SigType.FPV, SigType.DIG, SigType.WIFI, SigType.ALL};

        for (int i = 2000; i <= 20000; i += 1000) {
            // Posting to the main looper keeps card changes on the UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                ScanResultMsg scanResultMsg = new ScanResultMsg(List.of(
                        new FreqScanResult(5900, -95, true, sigTypes[r.nextInt(sigTypes.length)]),
                        new FreqScanResult(5900, -65, true, sigTypes[r.nextInt(sigTypes.length)]),
                        new FreqScanResult(5900, -75, true, sigTypes[r.nextInt(sigTypes.length)])
                ), false);

                updateMaxSignalsView(scanResultMsg.getFreqs());
            }, i);
        }
    }


    @Override
    public void accept(Msg msg) {

        // Only SCAN_RESULT and FINE_RESULT are handled, and other types do nothing. The instanceof
        // checks guard each cast in case a message's type and class disagree.
        switch (msg.getType()) {
            case SCAN_RESULT:
                if (msg instanceof ScanResultMsg) {
                    ScanResultMsg scanResultMsg = (ScanResultMsg) msg;

                    updateMaxSignalsView(scanResultMsg.getFreqs());
                }
                break;
            case FINE_RESULT:
                if (msg instanceof FineResultMsg) {
                    FineResultMsg fineResultMsg = (FineResultMsg) msg;

                    updateMaxSignalsView(fineResultMsg.getFreqs());
                }
                break;
        }
    }

    private void updateByScanResult(ScanResultMsg scanResultMsg) {
    }



    /**
     * Swapping the arguments to Float.compare sorts in descending order. Stream sorting is stable,
     * so equal RSSI values keep their input order. A list shorter than maxValues is returned
     * whole, and an empty one stays empty.
     */
    private List<FreqScanResult> getImportantSignals(List<FreqScanResult> freqs, int maxValues) {
        // strongest signals first
        return freqs.stream()
                .sorted((o1, o2) -> Float.compare(o2.getRssi(), o1.getRssi()))
                .limit(maxValues)
                .collect(Collectors.toList());
    }

    private void clearMaxSignalView() {
        for (ScanResultCard scanResultCard : scanResultCards) {
            scanResultCard.clear();
        }
    }

    /**
     * For example, two signals give notActiveScanCards = 1, so card 2 is cleared and cards 0 and 1
     * get the signals. An empty list clears all three cards.
     */
    private void updateMaxSignalsView(List<FreqScanResult> freqs) {
        List<FreqScanResult> importantSignals = getImportantSignals(freqs, MAX_SCAN_CARD_VIEWS);

        int notActiveScanCards = MAX_SCAN_CARD_VIEWS - importantSignals.size();

        for (int i = 0; i < notActiveScanCards; ++i) {
            // Clears from the last card backwards, so only the trailing cards that have no signal
            // are emptied.
            scanResultCards[MAX_SCAN_CARD_VIEWS - i - 1].clear();
        }

        for (int i = 0; i < importantSignals.size(); ++i) {
            scanResultCards[i].setSignal(importantSignals.get(i));
        }
    }

    private ScanResultCard addScanResultCardView() {
        ScanResultCard scanResultCard = new ScanResultCard(getContext());
        // Weight 1.0 on every card makes them share the container's free space equally.
        LinearLayout.LayoutParams param =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f);

        // Margins are given in pixels, so the right gap is 10 px.
        param.setMargins(0, 0, 10, 0);

        scanResultCard.setLayoutParams(param);

        // Cards are appended in creation order, which matches their index in scanResultCards.
        signalCardsLayout.addView(scanResultCard);

        return scanResultCard;
    }
}
