// Stand-in for GeckoView (the Gecko engine), which no registry here serves: only the public names
// that YukiWeb calls. It renders nothing; the host (Launch, the tests) does the engine's part.
package org.mozilla.geckoview;

/** A result that is already complete: consumers run at once. */
public class GeckoResult<T> {
    public static final GeckoResult<AllowOrDeny> ALLOW = fromValue(AllowOrDeny.ALLOW);
    public static final GeckoResult<AllowOrDeny> DENY = fromValue(AllowOrDeny.DENY);

    public interface Consumer<T> { void accept(T t); }

    private final T value;

    private GeckoResult(T value) { this.value = value; }

    public static <U> GeckoResult<U> fromValue(U value) { return new GeckoResult<>(value); }

    public GeckoResult<Void> accept(Consumer<T> then) { return accept(then, null); }

    public GeckoResult<Void> accept(Consumer<T> then, Consumer<Throwable> failed) {
        if (then != null) then.accept(value);
        return fromValue(null);
    }
}
