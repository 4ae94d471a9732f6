package com.ixtetro.core.profile.rule;

/** FINAL,policy: where everything no other rule matched goes. */
public class FinalRule extends Rule {
    public FinalRule(String policy) {
        super("FINAL", policy);
    }
}
