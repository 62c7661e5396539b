/*
 * Extends Robolectric's package installer shadow so that staged multi-package installs can be
 * observed. createSession copies the staged and multi-package flags from the params onto the
 * session's SessionInfo. HostSession records commits and parent-child links on those same
 * SessionInfo objects, and getActiveStagedSessions filters every session through
 * SessionInfo.isStagedSessionActive. All state lives in the SessionInfo objects the superclass
 * keeps by session id, so a session must exist there before HostSession touches it.
 */
package com.valberen.sau;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's package installer: Robolectric's, plus the two calls a device's installer answers
 * and Robolectric's lacks. getActiveStagedSessions lists the staged sessions committed and not yet
 * applied, failed or abandoned (parents only, as a device lists them), and a parent session holds
 * the children added to it. Registered for every run in robolectric.properties.
 */
@Implements(PackageInstaller.class)
public class HostPackageInstaller extends ShadowPackageInstaller {

    @Implementation
    @Override
    protected int createSession(PackageInstaller.SessionParams params) throws IOException {
        int sessionId = super.createSession(params);
        PackageInstaller.SessionInfo info = getSessionInfo(sessionId);
        // The superclass leaves these flags at their defaults; isStagedSessionActive reads
        // isStaged, so without this copy no session would ever be listed.
        info.isStaged = params.isStaged;
        info.isMultiPackage = params.isMultiPackage;
        return sessionId;
    }

    @Implementation
    protected List<PackageInstaller.SessionInfo> getActiveStagedSessions() {
        List<PackageInstaller.SessionInfo> active = new ArrayList<>();
        for (PackageInstaller.SessionInfo info : getAllSessions()) {
            // A child linked through addChildSessionId carries a parent id and fails this test, so
            // a staged parent with one child is listed once.
            if (info.isStagedSessionActive()) {
                active.add(info);
            }
        }
        return active;
    }

    /** A session of the host's installer: it is marked committed, and a parent keeps its children. */
    @Implements(PackageInstaller.Session.class)
    public static class HostSession extends ShadowPackageInstaller.ShadowSession {

        /**
         * Reads the superclass's private fields by name through reflection, so these lookups
         * depend on Robolectric keeping the names shadowPackageInstaller and sessionId.
         */
        private PackageInstaller.SessionInfo info(int sessionId) {
            ShadowPackageInstaller installer = ReflectionHelpers.getField(this, "shadowPackageInstaller");
            return ((HostPackageInstaller) installer).getSessionInfo(sessionId);
        }

        private PackageInstaller.SessionInfo info() {
            return info(ReflectionHelpers.<Integer>getField(this, "sessionId"));
        }

        @Implementation
        protected void addChildSessionId(int childSessionId) {
            PackageInstaller.SessionInfo parent = info();
            // Grows the array by one slot per call: a parent holding {5} given child 7 becomes {5,
            // 7}, and the same id added twice is stored twice.
            int[] children = Arrays.copyOf(parent.childSessionIds, parent.childSessionIds.length + 1);
            children[children.length - 1] = childSessionId;
            parent.childSessionIds = children;
            // Links the child back to this parent, which is what keeps the child out of
            // getActiveStagedSessions.
            info(childSessionId).parentSessionId = parent.sessionId;
        }

        @Implementation
        protected int[] getChildSessionIds() {
            // Hands out a copy, so a caller that changes the array leaves the stored children
            // unchanged.
            return info().childSessionIds.clone();
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Marked before the superclass commit, so the session already counts as committed when
            // that commit delivers its status.
            info().isCommitted = true;
            super.commit(statusReceiver);
        }
    }
}
