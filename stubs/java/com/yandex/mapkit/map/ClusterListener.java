// Stand-in for the map SDK's listener told of each new cluster.
package com.yandex.mapkit.map;

public interface ClusterListener {
    void onClusterAdded(Cluster cluster);
}
