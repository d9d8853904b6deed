/*
 * Gathers scan-result messages passed to accept into a synchronized list, optionally capped in
 * length, and scores detection quality against known test emitters. Experiment takes a snapshot of
 * that list and a list of TestUnit entries, narrows the scans by an epoch window, and builds a
 * ConfusionMatrix: rows are expected signal types and columns are detected types. The static
 * helpers read that matrix. They give accuracy, macro averages of a per-class MacroMetrics, micro
 * averages from pooled counts fed to MicroMetrics, and a weighted sum that pairs a MacroMetrics
 * with a WeightFunctions. getFreqRange separately reports the frequency span of everything held.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import ru.ixsatia.uavconfdetpojo.FreqScanResult;
import ru.ixsatia.uavconfdetpojo.SigType;

public class ScanDataCollection implements Consumer<Msg>
{
    /**
     * Received scan results in arrival order, oldest at index 0; each single call on the wrapper
     * is synchronized, and a LinkedList keeps removing the head in accept cheap.
     */
    List<ScanResultMsg> data = Collections.synchronizedList(new LinkedList<>());

    @Override
    public void accept(Msg m)
    {
        // Null and any message whose type is not SCAN_RESULT are dropped silently, so the cast
        // below only ever sees scan results.
        if (m==null) return;
        if (m.getType()!=MsgType.SCAN_RESULT) return;
        data.add((ScanResultMsg)m);
        // With a positive limit, the oldest entries are removed from the head until the size fits;
        // e.g. maxCount 3 and a fourth message drops the first one. A zero or negative limit keeps
        // everything.
        if (maxCount>0)
            while (data.size()>maxCount)
            {
                data.remove(0);
                data.get(0).getFreqs();
            }
    }

    /**
     * Upper bound on stored messages; 0, the default, means unbounded.
     */
    long maxCount=0;

    /**
     * One evaluation run: a frozen copy of scan results and test units, plus an inclusive epoch
     * window [startTime, endTime] that picks which scans are scored.
     */
    public static class Experiment
    {
        List<ScanResultMsg> scanData;
        List<TestUnit> testDataList;
        long startTime,endTime;

        public Experiment(ScanDataCollection coll, List<TestUnit> testd)
        {
            // Copies are taken so that later accept calls or changes to testd do not alter this
            // experiment; the window starts wide open, as setAllTime sets it.
            scanData = new ArrayList<ScanResultMsg>(coll.data);
            testDataList = new ArrayList<TestUnit>(testd);
            startTime=0;
            endTime=Long.MAX_VALUE;
        }

        /**
         * Ground truth for one emitter: the signal type expected inside a frequency interval,
         * whose key and value are passed to slice as its two bounds.
         */
        public static class TestUnit
        {
            public Map.Entry<Double, Double> freqsMinMax;
            public SigType type;

            public TestUnit(Map.Entry<Double, Double> freqsMinMax, SigType type)
            {
                this.freqsMinMax = freqsMinMax;
                this.type = type;
            }
        }

        /** матрица ошибок, row - expected, colum - detected */
        public static class ConfusionMatrix
        {
            public ConfusionMatrix()
            {
                // Default axes: every SigType that is not a service type, in enum order.
                this(Arrays
                        .stream(SigType.values())
                        .filter(d->!d.isService())
                        .toList() );
            }

            public ConfusionMatrix(List<SigType> types )
            {
                // Each type gets the next free index in list order, e.g. [A, B, C] maps to 0, 1,
                // 2; a null list yields an empty 0x0 matrix.
                typeMap=new HashMap<>();
                if (types!=null)
                    types.forEach(t->typeMap.put(t, typeMap.size()));
                mtx=new int[typeMap.size()][typeMap.size()];
            }
            public ConfusionMatrix(ConfusionMatrix m)
            {
                Objects.isNull(m);
                // If the source or either of its fields is null, this copy keeps mtx and typeMap
                // null.
                if (m==null) return;
                Objects.isNull(m.mtx);
                if (m.mtx==null) return;
                Objects.isNull(m.typeMap);
                if (m.typeMap==null) return;
                // копируем строки, чтобы копия не разделяла данные с исходной матрицей
                mtx = Arrays.stream(m.mtx).map(int[]::clone).toArray(int[][]::new);
                typeMap=new HashMap<>(m.typeMap);
            }

            public ConfusionMatrix add(ConfusionMatrix m)
            {
                // Sums cell by cell into a copy and leaves both operands unchanged; cells are
                // matched by position rather than by type, so both matrices must share size and
                // type indices.
                ConfusionMatrix newm = new ConfusionMatrix(this);
                for(int i=0;i<newm.mtx.length;i++)
                    for(int j=0;j<newm.mtx[i].length;j++)
                        newm.mtx[i][j]+=m.mtx[i][j];
                return newm;
            }

            /** expected, detected */
            public int get(SigType exp,SigType det)
            {
                // Row and column indices come from typeMap; a type missing from the map unboxes
                // null and throws NullPointerException, and the same holds for set and add.
                return mtx[typeMap.get(exp)][typeMap.get(det)];
            }

            public void set(int val, SigType exp, SigType det)
            {
                mtx[typeMap.get(exp)][typeMap.get(det)] = val;
            }

            public void add(int val, SigType exp, SigType det)
            {
                mtx[typeMap.get(exp)][typeMap.get(det)] += val;
            }

            /**
             * Maps each SigType to its row and column index; its size is the matrix dimension.
             */
            public Map<SigType,Integer> typeMap;
            public int[][] mtx;
        }

        private static int freqScanResultRssiCompare(FreqScanResult a, FreqScanResult b)
        {
            // Orders readings by RSSI alone, for picking the strongest reading in
            // getConfusionMatrix.
            return ((a.getRssi()>b.getRssi())?1:-1);
        }


        public ConfusionMatrix getConfusionMatrix()
        {
            return getConfusionMatrix(null);
        }
        /**
         * A null filter means all non-service types; otherwise only the listed types get rows and
         * columns, and any count involving another type is skipped.
         */
        public ConfusionMatrix getConfusionMatrix(List<SigType> typeFilter)
        {
            ConfusionMatrix cm;
            if (typeFilter==null)
                cm = new ConfusionMatrix();
            else
                cm = new ConfusionMatrix(typeFilter);

            // матрица ошибок, row - expected, colum - detected
            final ConfusionMatrix confusionMatrix = cm;

            // выбираем данные в заданном интервале времени
            List<ScanResultMsg> scandata = scanData
                    .stream()
                    .filter(d->(d.getEpoch()>=startTime)&&(d.getEpoch()<=endTime))
                    .toList();

            // Every test unit is checked against every scan in the window, so one scan adds at
            // most one count per unit; e.g. 2 units and 10 scans add at most 20 counts.
            testDataList.forEach(testUnit -> {
                // выбираем данные с наиболее подходящим диапазоном
                scandata.forEach(msg ->
                {
                    // slice narrows the scan to the unit's frequency bounds; an empty result, or
                    // an expected type that has no row, adds nothing.
                    ScanResultMsg msgFiltered = msg.slice(
                            testUnit.freqsMinMax.getKey(),
                            testUnit.freqsMinMax.getValue());

                    // если данные есть в выборке
                    if (!msgFiltered.freqs.isEmpty() && confusionMatrix.typeMap.containsKey(testUnit.type))
                    {
                        // A matching reading anywhere in the slice counts on the diagonal,
                        // whatever else was seen.
                        boolean isDetected = msgFiltered
                                .freqs
                                .stream()
                                .anyMatch(df -> df.getType() == testUnit.type);

                        // возвращаем один тип
                        if (isDetected)
                            confusionMatrix.add(1, testUnit.type, testUnit.type);
                        else
                        {
                            // Otherwise the strongest reading by RSSI decides the detected type;
                            // get() cannot fail because the slice was checked to be non-empty. If
                            // that type has no column, the miss is not recorded.
                            SigType maxTypeSig = msgFiltered
                                    .freqs
                                    .stream()
                                    .max(Experiment::freqScanResultRssiCompare)
                                    .get()
                                    .getType();
                            if (confusionMatrix.typeMap.containsKey(maxTypeSig))
                                confusionMatrix.add(1, testUnit.type, maxTypeSig);
                        }
                    }
                });
            });

            return confusionMatrix;
        }

        public static double getAcc(ConfusionMatrix cm)
        {
            // Accuracy is the diagonal total over the grand total, e.g. 8 on the diagonal out of
            // 10 gives 0.8; an empty matrix gives 0/0, which is NaN.
            int num=0;
            int den=0;
            for(SigType i:cm.typeMap.keySet())
                for(SigType j:cm.typeMap.keySet())
                {
                    if (i==j) num+=cm.get(i,j);
                    den+=cm.get(i,j);
                }
            return (double)num/den;
        }

        /** Средние макро-показатели для всех классов */
        public static double getMacroAvgMetric(ConfusionMatrix cm, MacroMetrics micro)
        {
            // Unweighted mean of the per-class metric over all types, so rare classes weigh as
            // much as common ones, and a single NaN class makes the result NaN; e.g. recalls 1.0
            // and 0.5 average to 0.75.
            double average=0.0;
            for(SigType i:cm.typeMap.keySet()) //expected
            {
                average+=micro.apply(cm, i);
            }
            return average/(double)cm.typeMap.keySet().size();
        }

        /** macro avg medthod */
        @FunctionalInterface
        public interface MacroMetrics
        {
            /** prec,recall,f1,... */
            double apply(ConfusionMatrix cm, SigType expected);

            /**
             * Precision of a class is its diagonal cell over its column sum, meaning everything
             * detected as it; NaN for a type outside the matrix or for a column with no counts.
             */
            static double getPrec(ConfusionMatrix cm, SigType type)
            {
                if (!cm.typeMap.keySet().contains(type))
                    return Double.NaN;
                int tp=0,den=0;
                for(SigType j:cm.typeMap.keySet()) //detected
                {
                    if (type==j) tp+=cm.get(j,type); // detected
                    den+=cm.get(j,type); // detected
                }
                return (double)tp/(double)(den);
            }

            /**
             * Recall is the diagonal cell over the row sum, meaning everything expected as this
             * type; NaN in the same cases as getPrec.
             */
            static double getRecall(ConfusionMatrix cm, SigType type)
            {
                if (!cm.typeMap.keySet().contains(type))
                    return Double.NaN;
                int tp=0,den=0;
                for(SigType j:cm.typeMap.keySet()) //detected
                {
                    if (type==j) tp+=cm.get(type,j); // expected
                    den+=cm.get(type,j); // expected
                }
                return (double)tp/(double)(den);
            }

            static double getF1(ConfusionMatrix cm, SigType type)
            {
                // The off-diagonal column sum gives false positives and the off-diagonal row sum
                // false negatives, e.g. tp 4, fp 1, fn 3 gives 8/12, about 0.67; a type outside
                // the matrix throws NullPointerException from get instead of giving NaN.
                int tp=cm.get(type,type);
                int fp=0;
                int fn=0;
                for(SigType j:cm.typeMap.keySet()) //detected
                {
                    fp+=type==j?0:cm.get(j,type); // detected
                    fn+=type==j?0:cm.get(type,j); // expected
                }
                return MicroMetrics.getF1(fn, fp, 0, tp);
            }
        }

        /** Средние микро-показатели для всех классов */
        public static double getMicroAvgMetric(ConfusionMatrix cm, MicroMetrics micro)
        {
            // Pools counts over all classes: fp and fn each end up as the sum of all off-diagonal
            // cells and tp as the diagonal, so micro precision and micro recall both equal
            // accuracy. tn first collects the grand total and then has the three pooled sums
            // subtracted.
            int fp=0;
            int fn=0;
            int tp=0;
            int tn=0;
            for(SigType i:cm.typeMap.keySet()) //expected
{                for(SigType j:cm.typeMap.keySet()) //detected
                {
                    fp+=i==j?0:cm.get(j,i); // detected
                    fn+=i==j?0:cm.get(i,j); // expected
                    tp+=i==j?cm.get(j,i):0;
                    tn+=cm.get(i,j);
                }
    }

            tn-=fp;
            tn-=fn;
            tn-=tp;

            return micro.apply(fn,fp,tn,tp);
        }

        /** Сумма по классам произведений макро-показателя класса на его вес; NaN-слагаемые считаются нулевыми */
        public static double getWeightMetric(ConfusionMatrix cm, MacroMetrics macro, WeightFunctions w)
        {
            // First the grand total is summed, then each class gets one-vs-rest counts; the class
            // metric times its weight is added up.
            double num=0;

            int tot=0;
            for(SigType i:cm.typeMap.keySet()) //expected 1
                for(SigType j:cm.typeMap.keySet()) //expected 2
                    tot+=cm.get(i,j);

            for(SigType i:cm.typeMap.keySet()) //expected
            {
                int fp=0;
                int fn=0;
                int tp=0;
                for(SigType j:cm.typeMap.keySet()) //detected
                {
                    fp+=i==j?0:cm.get(j,i); // detected
                    fn+=i==j?0:cm.get(i,j); // expected
                    tp+=i==j?cm.get(j,i):0;
                }
                int tn=0;
                // tn counts everything outside this class's row and column, e.g. total 10, tp 4,
                // fn 1, fp 2 leaves 3.
                tn=tot-tp-fn-fp;
                double prec = macro.apply(cm, i);
                double wi = w.apply(fn,fp,tn,tp);

                double weighted = prec*wi;
                // A NaN product, such as the precision of a class never detected, adds 0 instead
                // of turning the whole sum into NaN.
                if (Double.isNaN(weighted))
                    weighted=0;
                num+=weighted;
            }

            return num;
        }

        /** micro avg medthod */
        @FunctionalInterface
        public interface MicroMetrics
        {
            /**
             * Takes pooled counts in the order fn, fp, tn, tp; the static helpers below match this
             * order and ignore tn.
             */
            double apply(int fn,int fp, int tn, int tp);

            static double getPrec(int fn,int fp, int tn, int tp)
            {
                // The integers are summed and then divided in floating point, so zero true and
                // zero false positives give NaN.
                return (double)tp/(tp+fp);
            }

            static double getRecall(int fn,int fp, int tn, int tp)
            {
                return (double)tp/(tp+fn);
            }

            static double getF1(int fn,int fp, int tn, int tp)
            {
                // Computes 2tp/(2tp+fn+fp), e.g. tp 4, fn 3, fp 1 gives 8/12.
                return (tp*2.0)/((tp*2)+fn+fp);
            }
        }

        /**
         * Weight of a class, computed from its one-vs-rest counts in the same fn, fp, tn, tp order
         * as MicroMetrics.
         */
        @FunctionalInterface
        public interface WeightFunctions
        {
            double apply(int fn,int fp, int tn, int tp);

            /** (TP + FP + FN) / (TP + FP + FN + TN) - отношение сэмплов засечек относительно класса к сумме всех сэмплов */
            static double ClassFrequency(double fn,double fp,double tn,double tp)
            {
                // Share of all counts that touch the class, e.g. tp 4, fn 1, fp 2, tn 3 gives 7/10
                // = 0.7.
                return (fn + tp + fp) / (fn + fp + tp + tn);
            }
        }

        public Experiment setStartTime(long newSt)
        {
            this.startTime=newSt;
            return this;
        }
        /**
         * Date variants store milliseconds divided by 1000, truncated, e.g. 1500 ms becomes 1, so
         * the long setters must use the same seconds scale.
         */
        public Experiment setStartTime(Date d)
        {
            this.startTime=d.getTime()/1000;
            return this;
        }
        public Experiment setEndTime(long newEt)
        {
            this.endTime=newEt;
            return this;
        }
        public Experiment setEndTime(Date d)
        {
            this.endTime=d.getTime()/1000;
            return this;
        }

        /**
         * Both bounds are inclusive; a start after the end selects no scans and leaves a matrix of
         * zeros.
         */
        public Experiment setTime(long start, long end)
        {
            this.startTime=start;
            this.endTime=end;
            return this;
        }
        public Experiment setTime(Date start, Date end)
        {
            this.startTime=start.getTime()/1000;
            this.endTime=end.getTime()/1000;
            return this;
        }
        /**
         * Restores the constructor's window, which covers every non-negative epoch.
         */
        public Experiment setAllTime()
        {
            this.startTime=0;
            this.endTime=Long.MAX_VALUE;
            return this;
        }

        public Experiment setTestData(List<TestUnit> tu)
        {
            // An empty list is ignored and the current units are kept; otherwise a copy replaces
            // them.
            if (tu.isEmpty()) return this;
            testDataList = new ArrayList<>(tu);
            return this;
        }

        public Experiment setData(ScanDataCollection coll)
        {
           // Replaces the scans with a fresh snapshot; messages accepted after this call are not
           // seen until it is called again.
           this.scanData = new ArrayList<ScanResultMsg>(coll.data);
           return this;
        }

        public List<ScanResultMsg> getData()
        {
            // Returns the internal list rather than a copy, so changes to it show up in later
            // matrices.
            return scanData;
        }

        public List<TestUnit> getTestData()
        {
            return testDataList;
        }
    }

    public long getMaxCount()
    {
        return maxCount;
    }

    public void setMaxCount(long maxCount)
    {
        // Takes effect on the next accept; a list already longer than the new limit is trimmed
        // only then.
        this.maxCount = maxCount;
    }

    public List<ScanResultMsg> getData()
    {
        // Returns the live synchronized list, not a copy; Experiment copies it instead.
        return data;
    }

    public Map.Entry<Float,Float> getFreqRange()
    {
        // No data gives the default span of 0 to 1.
        if (data.isEmpty()) return Map.entry(0.0f, 1.0f);
        // AtomicReference serves only as a mutable holder that the lambdas can update.
        AtomicReference<Float> min = new AtomicReference<>(Float.POSITIVE_INFINITY);
        AtomicReference<Float> max = new AtomicReference<>(Float.NEGATIVE_INFINITY);
        data.forEach(item->
        {
            item.getFreqs().forEach(freqRes->
            {
                float f = freqRes.getFreqMHz();
                if (min.get()>f) min.set(f);
                if (max.get()<f) max.set(f);
            });
        });
        // If no message held any reading, min is still positive infinity and the default span is
        // returned; a single reading gives min equal to max.
        if (min.get()>max.get()) return Map.entry(0.0f, 1.0f);
        return Map.entry(min.get(), max.get());
    }
}
