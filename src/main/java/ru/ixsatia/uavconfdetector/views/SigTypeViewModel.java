/*
 * Holds the supported signal types, the enabled signal types and a failure message as LiveData.
 * Reads and writes go through a control strategy chosen from the device configuration.
 * initByConfig must run first: it picks Default when the config's protocol supports SIG_TYPES
 * messages and Legacy otherwise, then requests both sets. Until initByConfig has run,
 * saveEnabledTypes and readEnabledTypes return without doing anything. Results and errors arrive
 * through postValue, so a strategy may deliver them from any thread.
 */
package ru.ixsatia.uavconfdetector.views;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashSet;
import java.util.Set;

import ru.ixsatia.uavconfdetpojo.SigType;
import ru.ixsatia.uavconfdetpojo.msg.ConfigMsg;
import ru.ixsatia.uavconfdetpojo.msg.MsgType;
import ru.ixsatia.uavconfdetpojo.msg.SigTypesMsg;

public class SigTypeViewModel extends ViewModel {

    private final MsgTransport transport;
    private final MutableLiveData<Set<SigType>> supportedTypes = new MutableLiveData<>();
    private final MutableLiveData<Set<SigType>> enabledTypes = new MutableLiveData<>();
    private final MutableLiveData<String> fail = new MutableLiveData<>();

    private SigTypeControlStrategy strategy;

    public SigTypeViewModel(MsgTransport transport) {
        this.transport = transport;
    }

    public LiveData<Set<SigType>> getSupportedTypes() {
        return supportedTypes;
    }

    public LiveData<Set<SigType>> getEnabledTypes() {
        return enabledTypes;
    }

    public LiveData<String> getFail() {
        return fail;
    }



    public void initByConfig(ConfigMsg cfg) {
        strategy = chooseStrategy(cfg);
        // Two separate requests post their results independently, and any error text goes to fail.
        strategy.supported(supportedTypes::postValue, fail::postValue);
        strategy.readEnabled(enabledTypes::postValue, fail::postValue);
    }

    public void updateEnabledByConfig(ConfigMsg cfg) {
        // Only under the Legacy strategy do enabled types live in the config message. Under
        // Default, config updates are ignored, and enabled types arrive through updateBySigTypes
        // or readEnabledTypes.
        if (strategy instanceof SigTypeControlStrategy.Legacy) {
            enabledTypes.postValue(SigTypeControlStrategy.LegacyConfigAccessors.readFrom(cfg));
        }
    }

    public void updateBySigTypes(SigTypesMsg sigTypesMsg) {
        // The message's types are copied into a new HashSet, so observers do not share the
        // message's collection.
        enabledTypes.postValue(new HashSet<>(sigTypesMsg.getTypes()));
    }

    public void saveEnabledTypes(ConfigMsg inoutCfg, Set<SigType> enabled) {
        if (strategy == null) return;
        // The config passed in is changed in place first, and only then does the strategy save.
        strategy.applyEnabledToConfig(inoutCfg, enabled);
        strategy.saveEnabled(enabled, fail::postValue);
    }

    public void readEnabledTypes() {
        if (strategy == null) return;
        strategy.readEnabled(enabledTypes::postValue, fail::postValue);
    }

    private SigTypeControlStrategy chooseStrategy(ConfigMsg cfg) {
        if (cfg.getProto().supported(MsgType.SIG_TYPES)) {
            return new SigTypeControlStrategy.Default(transport, cfg.getProto());
        } else {
            return new SigTypeControlStrategy.Legacy(cfg);
        }
    }

}
