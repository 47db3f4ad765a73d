/*
 * Collects the HTML resource paths from the parsed reply, skipping null entries and empty paths
 * and keeping only the first copy of each path, in server order.
 */
package com.ralrilia.ralrilia.us.data.model.helpers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ResourcesResponse {
    private Resources ressourceHtmls;

    public List<String> getResources() {
        List<String> resources = new ArrayList<>();
        if (ressourceHtmls != null && ressourceHtmls.ressourceHtml != null) {
            for (Path path : ressourceHtmls.ressourceHtml) {
                // contains scans the list, so the duplicate check grows quadratically with the
                // number of paths.
                if (path != null && !TextUtils.isEmpty(path.path) && !resources.contains(path.path)) {
                    resources.add(path.path);
                }
            }
        }

        return resources;
    }

    private class Resources {
        List<Path> ressourceHtml;
    }

    private class Path {
        private String path;
    }
}
