// Stand-in for Google Play services' Geofence: a circle with a request id and the transitions it reports, built by Geofence.Builder.
package com.google.android.gms.location;

import android.location.Location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private long expirationDuration = NEVER_EXPIRE;
        private double latitude;
        private double longitude;
        private float radius;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** Transitions go out on the fix that shows them, well within any responsiveness asked for. */
        public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expirationDuration = durationMillis;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /**
         * build checks nothing in this stub; the real builder throws IllegalArgumentException when
         * the request id, transition types or circular region are unset.
         */
        public Geofence build() {
            return new Fence(this);
        }

        /** The built fence; GeofencingApi reads its circle, transitions and lifetime. */
        static final class Fence implements Geofence {
            final String requestId;
            final int transitionTypes;
            final long expirationDuration;
            final double latitude;
            final double longitude;
            final float radius;

            Fence(Builder b) {
                requestId = b.requestId;
                transitionTypes = b.transitionTypes;
                expirationDuration = b.expirationDuration;
                latitude = b.latitude;
                longitude = b.longitude;
                radius = b.radius;
            }

            @Override
            public String getRequestId() {
                return requestId;
            }

            boolean contains(Location location) {
                float[] metres = new float[1];
                Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), metres);
                return metres[0] <= radius;
            }
        }
    }
}
