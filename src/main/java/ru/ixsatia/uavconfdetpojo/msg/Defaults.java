package ru.ixsatia.uavconfdetpojo.msg;

import java.util.ArrayList;
import java.util.List;

import ru.ixsatia.uavconfdetpojo.AiPrior;
import ru.ixsatia.uavconfdetpojo.FbMode;

/**
 * Default settings and connection requests per protocol. Every call builds new messages in a new
 * mutable list, so callers may change them; types the protocol does not support are left out.
 */
public class Defaults {

    /**
     * Settings messages in the order they are written on a factory reset.
     */
    public static List<Msg> getDefaultsMsg(Proto proto) {
        return supported(proto,
                ConfigMsg.getDefault(proto),
                new ConfigA7Msg(),
                new ConfigA8Msg(),
                new ConfigTTMsg(),
                new AiPriorMsg(AiPrior.DEFAULT),
                new FineModeMsg(false));
    }

    /**
     * Requests of the connection handshake, in the order they are sent: state probe, config,
     * signal types, AI prior, fine mode, scan on, FB mode.
     */
    public static List<Msg> getInitRequests(Proto proto) {
        return supported(proto,
                new GetStateMsg(),
                new GetConfigMsg(),
                new GetSigTypesMsg(),
                new GetAiPriorMsg(),
                new GetFineModeMsg(),
                new ScanMsg(true),
                new FbModeMsg(FbMode.ALLWAYS));
    }

    private static List<Msg> supported(Proto proto, Msg... msgs) {
        List<Msg> res = new ArrayList<>(List.of(msgs));
        res.removeIf(m -> !proto.supported(m.getType()));
        return res;
    }
}
