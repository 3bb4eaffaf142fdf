package com.zoho.ear;

import com.zoho.ear.agent.kmsagent.util.KMSAgentMaster;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMasterInterface;
import com.zoho.ear.common.util.RandomGenerator;

/** The product's master key class for standalone mode, as a product supplies one. */
public class TestMasterKey implements KMSAgentMasterInterface {

    private static final KMSAgentMaster MASTER = new KMSAgentMaster(RandomGenerator.getAESKey(), RandomGenerator.getAESIV(), null, null);

    @Override
    public KMSAgentMaster getMasterKey() {
        return MASTER;
    }
}
