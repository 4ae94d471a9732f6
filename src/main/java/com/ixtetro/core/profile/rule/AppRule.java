/*
 * Keeps the package name apart from the description, which reads "PROCESS-NAME,<package>" like the
 * profile line.
 */
package com.ixtetro.core.profile.rule;

/** PROCESS-NAME,&lt;package name&gt;,policy */
public class AppRule extends Rule {
    public final String packageName;

    public AppRule(String packageName, String policy) {
        super("PROCESS-NAME," + packageName, policy);
        this.packageName = packageName;
    }
}
