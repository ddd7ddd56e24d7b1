// Stand-in for GeckoView (the Gecko engine), which no registry here serves: only the public names
// that YukiWeb calls. It renders nothing; the host (Launch, the tests) does the engine's part.
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
