// Stand-in for the scanning SDK that loads the camera plug-in (not served by any registry):
// what every plug-in that it loads tells about itself.
package com.ixrerex.core.plugins

interface Plugin {
    val version: String
}
