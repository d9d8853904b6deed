/*
 * Sets the AI recognition priority. Both constructors end in the one-argument form, so each one
 * fixes the type as AI_PRIOR. The no-argument form fills in AiPrior.DEFAULT.
 */
package ru.ixsatia.uavconfdetpojo.msg;

import ru.ixsatia.uavconfdetpojo.AiPrior;
import ru.ixsatia.uavconfdetpojo.doc.UavDoc;

@UavDoc("Установка приоритета распознавания ИИ")
public class AiPriorMsg extends Msg {

    @UavDoc("Приоритет распознавания ИИ")
    AiPrior aiPrior;

    /**
     * AiPrior.DEFAULT; ConfigFragment creates config messages through this constructor.
     */
    public AiPriorMsg() {
        this(AiPrior.DEFAULT);
    }

    /**
     * The value is stored as given; a null argument is not replaced by DEFAULT.
     */
    public AiPriorMsg(AiPrior aiPrior) {
        super(MsgType.AI_PRIOR);
        this.aiPrior = aiPrior;
    }

    public AiPrior getAiPrior() {
        return aiPrior;
    }

    public void setAiPrior(AiPrior aiPrior) {
        this.aiPrior = aiPrior;
    }
}
