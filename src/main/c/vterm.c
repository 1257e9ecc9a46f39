/*
 * libbrivero-vterm: the natives of com.brivero.next.coreterminal.VTermBridge, on libvterm 0.3.3.
 *
 * Every bridge owns its own state (one may be created inside a callback of another). Upcalls go
 * to VTermBridge's private methods through the JNIEnv and object of the native call in progress;
 * once one of them raises a Java exception, no further upcall is made for that call.
 *
 * libvterm 0.3.3 has neither a call before the display is erased nor a way to read the primary
 * screen while the alternate one shows, and its scrollback push carries no line continuation.
 * The bridge watches its input for the sequences concerned (mirroring libvterm's parser) and
 * keeps a copy of what it needs: the primary screen's cells when the alternate screen is entered,
 * and each row's continuation flag as it was before a scroll.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <vterm.h>

enum { STRIDE = 16, ARGS = 16 };
/* VTermCells attribute bits. */
enum { BOLD = 1, ITALIC = 2, BLINK = 4, REVERSE = 8, CONCEAL = 16, STRIKE = 32, SMALL = 64,
       DOUBLE_WIDTH_LINE = 128, CONTINUATION = 256 };
/* libvterm's parser states, as far as the watch needs them. */
enum { P_NORMAL, P_CSI_LEADER, P_CSI_ARGS, P_CSI_INTERMED, P_OSC_COMMAND, P_DCS_COMMAND, P_STRING };

typedef struct {
    int state, in_esc, intermediates, leaders, argc;
    unsigned char leader, intermediate;
    long args[ARGS];
} Watch;

typedef struct {
    VTerm *vt;
    VTermScreen *screen;
    VTermState *state;
    /* The native call in progress: where upcalls go, and whether they stopped. */
    JNIEnv *env;
    jobject self;
    int stopped;
    jmethodID output, damage, move, cursor, property, string_property, bell, resize, push, pop,
            clear, erase;
    int rows, columns;
    int cursor_visible, cursor_blink, alternate, reverse, cursor_shape, mouse, focus;
    /* Damage gathered since the last upcall. */
    int damaged;
    VTermRect damage_rect;
    /* Continuation flags of the rows as last seen, and rows pushed since then. */
    unsigned char *continuation;
    int continuation_rows, pushed;
    /* The primary screen, kept while the alternate screen shows. */
    jint *primary;
    int primary_rows, primary_columns;
    Watch watch;
} Bridge;

/* ---- cells ---- */

static jint color_spec(const VTermColor *color)
{
    jint type = (jint) color->type << 24;
    if (VTERM_COLOR_IS_INDEXED(color)) return type | color->indexed.idx;
    return type | color->rgb.red << 16 | color->rgb.green << 8 | color->rgb.blue;
}

static jint color_argb(Bridge *b, const VTermColor *color)
{
    VTermColor rgb = *color;
    vterm_screen_convert_color_to_rgb(b->screen, &rgb);
    return (jint) (0xff000000u | (unsigned) rgb.rgb.red << 16 | (unsigned) rgb.rgb.green << 8 |
                   rgb.rgb.blue);
}

/* Packs one cell; width 0 marks the right half of a wide character. */
static void pack_cell(Bridge *b, const VTermScreenCell *cell, int width, jint *out)
{
    memset(out, 0, STRIDE * sizeof(jint));
    for (int i = 0; width != 0 && i < VTERM_MAX_CHARS_PER_CELL && cell->chars[i]; i++) {
        uint32_t c = cell->chars[i];
        out[i] = c > 0x10ffff || (c >= 0xd800 && c <= 0xdfff) ? 0xfffd : (jint) c;
    }
    out[6] = width;
    const VTermScreenCellAttrs *a = &cell->attrs;
    out[7] = (a->bold ? BOLD : 0) | (a->italic ? ITALIC : 0) | (a->blink ? BLINK : 0) |
             (a->reverse ? REVERSE : 0) | (a->conceal ? CONCEAL : 0) | (a->strike ? STRIKE : 0) |
             (a->small ? SMALL : 0) | (a->dwl ? DOUBLE_WIDTH_LINE : 0);
    out[8] = a->underline;
    out[9] = a->font > 9 ? 0 : a->font;
    out[10] = a->dhl > 2 ? 0 : a->dhl;
    out[11] = a->baseline > 2 ? 0 : a->baseline;
    out[12] = color_spec(&cell->fg);
    out[13] = color_spec(&cell->bg);
    out[14] = color_argb(b, &cell->fg);
    out[15] = color_argb(b, &cell->bg);
}

/* Width of a cell given the width of the cell to its left; libvterm marks a wide character's
 * right half with the character -1. A right half without its left half shows as a blank. */
static int cell_width(VTermScreenCell *cell, int left_width)
{
    if (cell->chars[0] != (uint32_t) -1) return cell->width == 2 ? 2 : 1;
    if (left_width == 2) return 0;
    cell->chars[0] = 0;
    return 1;
}

/* Packs a row of cells as libvterm hands them to a scrollback push. */
static void pack_row(Bridge *b, const VTermScreenCell *cells, int columns, int continuation,
                     jint *out)
{
    int left = 1;
    for (int column = 0; column < columns; column++) {
        VTermScreenCell cell = cells[column];
        left = cell_width(&cell, left);
        pack_cell(b, &cell, left, out + column * STRIDE);
    }
    if (continuation && columns > 0) out[7] |= CONTINUATION;
}

/* Packs a rectangle of the screen shown now. */
static void pack_screen(Bridge *b, int first_row, int end_row, int first_column, int end_column,
                        jint *out)
{
    VTermScreenCell cell;
    for (int row = first_row; row < end_row; row++) {
        int left = 1;
        if (first_column > 0) {
            vterm_screen_get_cell(b->screen, (VTermPos) {row, first_column - 1}, &cell);
            left = cell_width(&cell, 1);
        }
        for (int column = first_column; column < end_column; column++) {
            vterm_screen_get_cell(b->screen, (VTermPos) {row, column}, &cell);
            left = cell_width(&cell, left);
            pack_cell(b, &cell, left, out);
            if (column == 0 && vterm_state_get_lineinfo(b->state, row)->continuation)
                out[7] |= CONTINUATION;
            out += STRIDE;
        }
    }
}

/* Unpacks a row popped back from scrollback. */
static void unpack_row(const jint *in, int columns, VTermScreenCell *cells)
{
    for (int column = 0; column < columns; column++, in += STRIDE) {
        VTermScreenCell *cell = &cells[column];
        memset(cell, 0, sizeof *cell);
        for (int i = 0; i < VTERM_MAX_CHARS_PER_CELL && in[i] > 0; i++) cell->chars[i] = (uint32_t) in[i];
        cell->width = in[6] == 2 && column + 1 < columns ? 2 : 1;
        cell->attrs.bold = (in[7] & BOLD) != 0;
        cell->attrs.italic = (in[7] & ITALIC) != 0;
        cell->attrs.blink = (in[7] & BLINK) != 0;
        cell->attrs.reverse = (in[7] & REVERSE) != 0;
        cell->attrs.conceal = (in[7] & CONCEAL) != 0;
        cell->attrs.strike = (in[7] & STRIKE) != 0;
        cell->attrs.small = (in[7] & SMALL) != 0;
        cell->attrs.underline = in[8] & 3;
        cell->attrs.font = in[9] & 15;
        cell->attrs.baseline = in[11] & 3;
        for (int i = 0; i < 2; i++) {
            jint spec = in[12 + i];
            VTermColor *color = i == 0 ? &cell->fg : &cell->bg;
            if (spec >> 24 & VTERM_COLOR_INDEXED) vterm_color_indexed(color, spec & 0xff);
            else vterm_color_rgb(color, spec >> 16 & 0xff, spec >> 8 & 0xff, spec & 0xff);
            color->type |= spec >> 24 & VTERM_COLOR_DEFAULT_MASK;
        }
    }
}

/* ---- upcalls ---- */

static int live(Bridge *b)
{
    return b->env != NULL && !b->stopped;
}

static void checked(Bridge *b)
{
    if ((*b->env)->ExceptionCheck(b->env)) b->stopped = 1;
}

static void flush_damage(Bridge *b)
{
    if (!b->damaged) return;
    b->damaged = 0;
    if (!live(b)) return;
    VTermRect r = b->damage_rect;
    (*b->env)->CallVoidMethod(b->env, b->self, b->damage, r.start_row, r.end_row, r.start_col,
                              r.end_col);
    checked(b);
}

/* Flushes gathered damage and tells whether an upcall may follow. */
static int upcall(Bridge *b)
{
    flush_damage(b);
    return live(b);
}

static jintArray int_array(Bridge *b, const jint *values, jsize count)
{
    jintArray array = (*b->env)->NewIntArray(b->env, count);
    if (array == NULL) {
        b->stopped = 1;
        return NULL;
    }
    (*b->env)->SetIntArrayRegion(b->env, array, 0, count, values);
    return array;
}

/* ---- continuation flags ---- */

static void remember_continuation(Bridge *b, int first, int end)
{
    if (end > b->continuation_rows) end = b->continuation_rows;
    for (int row = first < 0 ? 0 : first; row < end; row++)
        b->continuation[row] = vterm_state_get_lineinfo(b->state, row)->continuation;
    b->pushed = 0;
}

static int resize_continuation(Bridge *b, int rows)
{
    unsigned char *flags = calloc((size_t) rows, 1);
    if (flags == NULL) return 0;
    free(b->continuation);
    b->continuation = flags;
    b->continuation_rows = rows;
    remember_continuation(b, 0, rows);
    return 1;
}

/* ---- libvterm callbacks ---- */

static int on_damage(VTermRect rect, void *user)
{
    Bridge *b = user;
    /* An erase that reaches the end of rows clears the continuation of the row below. */
    remember_continuation(b, rect.start_row, rect.end_row + 1);
    if (!b->damaged) {
        b->damage_rect = rect;
        b->damaged = 1;
    } else {
        VTermRect *d = &b->damage_rect;
        if (rect.start_row < d->start_row) d->start_row = rect.start_row;
        if (rect.end_row > d->end_row) d->end_row = rect.end_row;
        if (rect.start_col < d->start_col) d->start_col = rect.start_col;
        if (rect.end_col > d->end_col) d->end_col = rect.end_col;
    }
    return 1;
}

static int on_moverect(VTermRect dest, VTermRect src, void *user)
{
    Bridge *b = user;
    remember_continuation(b, 0, b->continuation_rows);
    if (upcall(b)) {
        (*b->env)->CallVoidMethod(b->env, b->self, b->move, dest.start_row, dest.end_row,
                                  dest.start_col, dest.end_col, src.start_row, src.start_col);
        checked(b);
    }
    /* Not handled here: libvterm damages the destination as well. */
    return 0;
}

static int on_movecursor(VTermPos pos, VTermPos old, int visible, void *user)
{
    Bridge *b = user;
    if (upcall(b)) {
        (*b->env)->CallVoidMethod(b->env, b->self, b->cursor, pos.row, pos.col, old.row, old.col,
                                  (jboolean) (visible != 0));
        checked(b);
    }
    return 1;
}

static void property_upcall(Bridge *b, VTermProp prop, int value)
{
    if (upcall(b)) {
        (*b->env)->CallVoidMethod(b->env, b->self, b->property, (jint) prop, (jint) value);
        checked(b);
    }
}

static int on_settermprop(VTermProp prop, VTermValue *value, void *user)
{
    Bridge *b = user;
    int number = 0;
    switch (prop) {
    case VTERM_PROP_CURSORVISIBLE: number = b->cursor_visible = value->boolean != 0; break;
    case VTERM_PROP_CURSORBLINK: number = b->cursor_blink = value->boolean != 0; break;
    case VTERM_PROP_ALTSCREEN:
        number = b->alternate = value->boolean != 0;
        if (!b->alternate) {
            free(b->primary);
            b->primary = NULL;
        }
        break;
    case VTERM_PROP_REVERSE: number = b->reverse = value->boolean != 0; break;
    case VTERM_PROP_CURSORSHAPE: number = b->cursor_shape = value->number; break;
    case VTERM_PROP_MOUSE: number = b->mouse = value->number; break;
    case VTERM_PROP_FOCUSREPORT: number = b->focus = value->boolean != 0; break;
    case VTERM_PROP_TITLE:
    case VTERM_PROP_ICONNAME:
        if (upcall(b)) {
            VTermStringFragment f = value->string;
            jbyteArray bytes = (*b->env)->NewByteArray(b->env, (jsize) f.len);
            if (bytes == NULL) {
                b->stopped = 1;
                return 1;
            }
            (*b->env)->SetByteArrayRegion(b->env, bytes, 0, (jsize) f.len, (const jbyte *) f.str);
            (*b->env)->CallVoidMethod(b->env, b->self, b->string_property, (jint) prop, bytes,
                                      (jboolean) f.initial, (jboolean) f.final);
            checked(b);
            (*b->env)->DeleteLocalRef(b->env, bytes);
        }
        return 1;
    default:
        return 1;
    }
    property_upcall(b, prop, number);
    return 1;
}

static int on_bell(void *user)
{
    Bridge *b = user;
    if (upcall(b)) {
        (*b->env)->CallVoidMethod(b->env, b->self, b->bell);
        checked(b);
    }
    return 1;
}

static int on_resize(int rows, int columns, void *user)
{
    Bridge *b = user;
    b->rows = rows;
    b->columns = columns;
    if (!resize_continuation(b, rows)) b->continuation_rows = 0;
    if (upcall(b)) {
        (*b->env)->CallVoidMethod(b->env, b->self, b->resize, rows, columns);
        checked(b);
    }
    return 1;
}

static int on_pushline(int columns, const VTermScreenCell *cells, void *user)
{
    Bridge *b = user;
    /* The rows go out from the top, one after another, before the flags are seen again. */
    int continuation = b->pushed < b->continuation_rows && b->continuation[b->pushed];
    b->pushed++;
    if (!upcall(b)) return 1;
    jint *packed = malloc((size_t) columns * STRIDE * sizeof(jint));
    if (packed == NULL) {
        b->stopped = 1;
        return 1;
    }
    pack_row(b, cells, columns, continuation, packed);
    jintArray array = int_array(b, packed, columns * STRIDE);
    free(packed);
    if (array == NULL) return 1;
    (*b->env)->CallVoidMethod(b->env, b->self, b->push, columns, array);
    checked(b);
    (*b->env)->DeleteLocalRef(b->env, array);
    return 1;
}

static int on_popline(int columns, VTermScreenCell *cells, void *user)
{
    Bridge *b = user;
    if (!upcall(b)) return 0;
    jintArray array = (*b->env)->CallObjectMethod(b->env, b->self, b->pop, columns);
    checked(b);
    if (b->stopped || array == NULL) return 0;
    int popped = 0;
    if ((*b->env)->GetArrayLength(b->env, array) == columns * STRIDE) {
        jint *packed = (*b->env)->GetIntArrayElements(b->env, array, NULL);
        if (packed != NULL) {
            unpack_row(packed, columns, cells);
            (*b->env)->ReleaseIntArrayElements(b->env, array, packed, JNI_ABORT);
            popped = 1;
        }
    }
    (*b->env)->DeleteLocalRef(b->env, array);
    return popped;
}

static int on_sb_clear(void *user)
{
    Bridge *b = user;
    if (upcall(b)) {
        (*b->env)->CallVoidMethod(b->env, b->self, b->clear);
        checked(b);
    }
    return 1;
}

static void on_output(const char *bytes, size_t length, void *user)
{
    Bridge *b = user;
    if (!upcall(b)) return;
    jbyteArray array = (*b->env)->NewByteArray(b->env, (jsize) length);
    if (array == NULL) {
        b->stopped = 1;
        return;
    }
    (*b->env)->SetByteArrayRegion(b->env, array, 0, (jsize) length, (const jbyte *) bytes);
    (*b->env)->CallVoidMethod(b->env, b->self, b->output, array);
    checked(b);
    (*b->env)->DeleteLocalRef(b->env, array);
}

static const VTermScreenCallbacks callbacks = {
    .damage = on_damage,
    .moverect = on_moverect,
    .movecursor = on_movecursor,
    .settermprop = on_settermprop,
    .bell = on_bell,
    .resize = on_resize,
    .sb_pushline = on_pushline,
    .sb_popline = on_popline,
    .sb_clear = on_sb_clear,
};

/* ---- watching the input ---- */

/*
 * Follows one byte through libvterm's parser (UTF-8 mode). Returns the final byte of a CSI
 * sequence that is dispatched, 0x100 plus the final byte of a dispatched escape, or 0.
 */
static int watch_byte(Watch *w, int c)
{
    int string = w->state >= P_OSC_COMMAND, c1 = 0;
    if (c == 0x00 || c == 0x7f) return 0;
    if (c == 0x18 || c == 0x1a) {
        w->in_esc = 0;
        w->state = P_NORMAL;
        return 0;
    }
    if (c == 0x1b) {
        w->intermediates = 0;
        if (!string) w->state = P_NORMAL;
        w->in_esc = 1;
        return 0;
    }
    if (c < 0x20 && !(c == 0x07 && string)) return 0;
    if (w->in_esc) {
        if (!w->intermediates && c >= 0x40 && c < 0x60 && (!string || c == 0x5c)) {
            c += 0x40;
            c1 = 1;
            w->in_esc = 0;
        } else {
            w->state = P_NORMAL;
        }
    }
    switch (w->state) {
    case P_CSI_LEADER:
        if (c >= 0x3c && c <= 0x3f) {
            if (w->leaders++ == 0) w->leader = (unsigned char) c;
            return 0;
        }
        w->argc = 0;
        w->args[0] = -1;
        w->state = P_CSI_ARGS;
        /* fallthrough */
    case P_CSI_ARGS:
        if (c >= '0' && c <= '9') {
            long *arg = &w->args[w->argc];
            if (*arg < 0) *arg = 0;
            if (*arg < 1000000) *arg = *arg * 10 + (c - '0');
            return 0;
        }
        if (c == ':' || c == ';') {
            if (w->argc < ARGS - 1) w->argc++;
            w->args[w->argc] = -1;
            return 0;
        }
        w->argc++;
        w->intermediates = 0;
        w->state = P_CSI_INTERMED;
        /* fallthrough */
    case P_CSI_INTERMED:
        if (c >= 0x20 && c <= 0x2f) {
            if (w->intermediates++ == 0) w->intermediate = (unsigned char) c;
            return 0;
        }
        w->state = P_NORMAL;
        return c >= 0x40 && c <= 0x7e ? c : 0;
    case P_OSC_COMMAND:
        if (c >= '0' && c <= '9') return 0;
        w->state = P_STRING;
        if (c == ';') return 0;
        /* fallthrough */
    case P_STRING:
        if (c == 0x07 || (c1 && c == 0x9c)) w->state = P_NORMAL;
        return 0;
    case P_DCS_COMMAND:
        if (c >= 0x40 && c <= 0x7e) w->state = P_STRING;
        return 0;
    default:
        if (w->in_esc) {
            if (c >= 0x20 && c <= 0x2f) {
                if (w->intermediates++ == 0) w->intermediate = (unsigned char) c;
            } else if (c >= 0x30 && c < 0x7f) {
                w->in_esc = 0;
                return 0x100 | c;
            }
            return 0;
        }
        if (c1) {
            switch (c) {
            case 0x90: w->state = P_DCS_COMMAND; break;
            case 0x98: case 0x9e: case 0x9f: w->state = P_STRING; break;
            case 0x9b: w->leaders = 0; w->state = P_CSI_LEADER; break;
            case 0x9d: w->state = P_OSC_COMMAND; break;
            }
        }
        return 0;
    }
}

static void before_erase(Bridge *b, int selective)
{
    if (!upcall(b)) return;
    size_t count = (size_t) b->rows * b->columns * STRIDE;
    jint *packed = malloc(count * sizeof(jint));
    if (packed == NULL) {
        b->stopped = 1;
        return;
    }
    pack_screen(b, 0, b->rows, 0, b->columns, packed);
    jintArray array = int_array(b, packed, (jsize) count);
    free(packed);
    if (array == NULL) return;
    (*b->env)->CallVoidMethod(b->env, b->self, b->erase, b->rows, b->columns,
                              (jboolean) b->alternate, (jboolean) selective, array);
    checked(b);
    (*b->env)->DeleteLocalRef(b->env, array);
}

static void keep_primary(Bridge *b)
{
    free(b->primary);
    b->primary = malloc((size_t) b->rows * b->columns * STRIDE * sizeof(jint));
    if (b->primary == NULL) return;
    b->primary_rows = b->rows;
    b->primary_columns = b->columns;
    pack_screen(b, 0, b->rows, 0, b->columns, b->primary);
}

/* libvterm's reset leaves the alternate screen's buffer showing: the bridge leaves it first. */
static void leave_alternate(Bridge *b)
{
    if (!b->alternate) return;
    VTermValue off = {.boolean = 0};
    vterm_state_set_termprop(b->state, VTERM_PROP_ALTSCREEN, &off);
}

/* ...and it clears the mouse and focus modes without telling. */
static void forget_modes(Bridge *b)
{
    if (b->mouse) {
        b->mouse = 0;
        property_upcall(b, VTERM_PROP_MOUSE, 0);
    }
    if (b->focus) {
        b->focus = 0;
        property_upcall(b, VTERM_PROP_FOCUSREPORT, 0);
    }
}

static void feed(Bridge *b, const char *bytes, size_t length)
{
    Watch *w = &b->watch;
    size_t start = 0;
    for (size_t i = 0; i < length; i++) {
        int final = watch_byte(w, (unsigned char) bytes[i]);
        if (final == 0) continue;
        int plain = w->intermediates == 0, dec = w->leaders == 1 && w->leader == '?';
        int erase = final == 'J' && plain && (w->leaders == 0 || dec);
        int alternate = 0, resets = final == (0x100 | 'c') && plain;
        resets |= final == 'p' && w->leaders == 0 && w->intermediates == 1 && w->intermediate == '!';
        if ((final == 'h' || final == 'l') && plain && dec)
            for (int a = 0; a < w->argc; a++) alternate |= w->args[a] == 1047 || w->args[a] == 1049;
        if (!erase && !alternate && !resets) continue;
        /* libvterm has read all of the sequence but its final byte. */
        vterm_input_write(b->vt, bytes + start, i - start);
        start = i;
        if (erase) {
            VTermPos cursor;
            vterm_state_get_cursorpos(b->state, &cursor);
            long mode = w->args[0] < 0 ? 0 : w->args[0];
            if (mode == 2 || (mode == 0 && cursor.row == 0 && cursor.col == 0) ||
                    (mode == 1 && cursor.row == b->rows - 1 && cursor.col == b->columns - 1))
                before_erase(b, w->leaders == 1);
            continue;
        }
        if (alternate && final == 'h' && !b->alternate) keep_primary(b);
        if (resets) leave_alternate(b);
        vterm_input_write(b->vt, bytes + i, 1);
        start = i + 1;
        if (resets) forget_modes(b);
        remember_continuation(b, 0, b->continuation_rows);
    }
    if (start < length) vterm_input_write(b->vt, bytes + start, length - start);
}

/* ---- JNI ---- */

static Bridge *bridge_of(jlong handle)
{
    return (Bridge *) (intptr_t) handle;
}

static void begin(Bridge *b, JNIEnv *env, jobject self)
{
    b->env = env;
    b->self = self;
    b->stopped = 0;
}

static void end(Bridge *b)
{
    flush_damage(b);
    remember_continuation(b, 0, b->continuation_rows);
    b->env = NULL;
    b->self = NULL;
}

static void free_bridge(Bridge *b)
{
    if (b->vt != NULL) vterm_free(b->vt);
    free(b->continuation);
    free(b->primary);
    free(b);
}

JNIEXPORT jlong JNICALL Java_com_brivero_next_coreterminal_VTermBridge_nativeCreate(
        JNIEnv *env, jobject self, jint rows, jint columns)
{
    Bridge *b = calloc(1, sizeof *b);
    jclass type = (*env)->GetObjectClass(env, self);
    if (b == NULL) goto out_of_memory;
    struct { jmethodID *id; const char *name, *signature; } methods[] = {
        {&b->output, "onOutput", "([B)V"},
        {&b->damage, "onDamage", "(IIII)V"},
        {&b->move, "onMove", "(IIIIII)V"},
        {&b->cursor, "onCursor", "(IIIIZ)V"},
        {&b->property, "onProperty", "(II)V"},
        {&b->string_property, "onStringProperty", "(I[BZZ)V"},
        {&b->bell, "onBell", "()V"},
        {&b->resize, "onResize", "(II)V"},
        {&b->push, "onScrollbackPush", "(I[I)V"},
        {&b->pop, "onScrollbackPop", "(I)[I"},
        {&b->clear, "onScrollbackClear", "()V"},
        {&b->erase, "onBeforeEraseDisplay", "(IIZZ[I)V"},
    };
    for (size_t i = 0; i < sizeof methods / sizeof methods[0]; i++) {
        *methods[i].id = (*env)->GetMethodID(env, type, methods[i].name, methods[i].signature);
        if (*methods[i].id == NULL) {
            free(b);
            return 0;
        }
    }
    b->vt = vterm_new(rows, columns);
    if (b->vt == NULL) goto out_of_memory;
    b->rows = rows;
    b->columns = columns;
    b->cursor_visible = b->cursor_blink = 1;
    b->cursor_shape = VTERM_PROP_CURSORSHAPE_BLOCK;
    vterm_set_utf8(b->vt, 1);
    vterm_output_set_callback(b->vt, on_output, b);
    b->state = vterm_obtain_state(b->vt);
    b->screen = vterm_obtain_screen(b->vt);
    vterm_screen_set_callbacks(b->screen, &callbacks, b);
    vterm_screen_enable_altscreen(b->screen, 1);
    vterm_screen_reset(b->screen, 1);
    if (!resize_continuation(b, rows)) goto out_of_memory;
    return (jlong) (intptr_t) b;

out_of_memory:
    if (b != NULL) free_bridge(b);
    jclass error = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
    if (error != NULL) (*env)->ThrowNew(env, error, "libvterm");
    return 0;
}

JNIEXPORT void JNICALL Java_com_brivero_next_coreterminal_VTermBridge_nativeFree(
        JNIEnv *env, jobject self, jlong handle)
{
    (void) env;
    (void) self;
    if (handle != 0) free_bridge(bridge_of(handle));
}

JNIEXPORT void JNICALL Java_com_brivero_next_coreterminal_VTermBridge_nativeFeed(
        JNIEnv *env, jobject self, jlong handle, jbyteArray input, jint offset, jint length)
{
    Bridge *b = bridge_of(handle);
    jbyte *bytes = (*env)->GetByteArrayElements(env, input, NULL);
    if (bytes == NULL) return;
    begin(b, env, self);
    feed(b, (const char *) bytes + offset, (size_t) length);
    end(b);
    (*env)->ReleaseByteArrayElements(env, input, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_brivero_next_coreterminal_VTermBridge_nativeCommand(
        JNIEnv *env, jobject self, jlong handle, jint command, jint argument0, jint argument1)
{
    Bridge *b = bridge_of(handle);
    begin(b, env, self);
    switch (command) {
    case 0: vterm_set_size(b->vt, argument0, argument1); break;
    case 1:
        leave_alternate(b);
        vterm_screen_reset(b->screen, argument0);
        forget_modes(b);
        break;
    case 2: vterm_keyboard_key(b->vt, (VTermKey) argument0, (VTermModifier) argument1); break;
    case 3: vterm_keyboard_unichar(b->vt, (uint32_t) argument0, (VTermModifier) argument1); break;
    case 4:
        if (argument0) vterm_keyboard_start_paste(b->vt);
        else vterm_keyboard_end_paste(b->vt);
        break;
    case 5:
        if (argument0) vterm_state_focus_in(b->state);
        else vterm_state_focus_out(b->state);
        break;
    }
    end(b);
}

JNIEXPORT jintArray JNICALL Java_com_brivero_next_coreterminal_VTermBridge_nativeState(
        JNIEnv *env, jobject self, jlong handle)
{
    (void) self;
    Bridge *b = bridge_of(handle);
    VTermPos cursor;
    vterm_state_get_cursorpos(b->state, &cursor);
    jint values[11] = {b->rows, b->columns, cursor.row, cursor.col, b->cursor_visible,
                       b->cursor_blink, b->alternate, b->reverse, b->cursor_shape, b->mouse,
                       b->focus};
    jintArray array = (*env)->NewIntArray(env, 11);
    if (array != NULL) (*env)->SetIntArrayRegion(env, array, 0, 11, values);
    return array;
}

JNIEXPORT jintArray JNICALL Java_com_brivero_next_coreterminal_VTermBridge_nativeCells(
        JNIEnv *env, jobject self, jlong handle, jint first_row, jint end_row, jint first_column,
        jint end_column, jboolean primary)
{
    (void) self;
    Bridge *b = bridge_of(handle);
    int rows = end_row - first_row, columns = end_column - first_column;
    jsize count = rows * columns * STRIDE;
    jintArray array = (*env)->NewIntArray(env, count);
    if (array == NULL) return NULL;
    jint *packed = (*env)->GetIntArrayElements(env, array, NULL);
    if (packed == NULL) return NULL;
    if (primary && b->alternate && b->primary != NULL) {
        /* The kept primary screen, cut or padded with blanks to the size asked for. */
        VTermScreenCell blank;
        memset(&blank, 0, sizeof blank);
        vterm_state_get_default_colors(b->state, &blank.fg, &blank.bg);
        jint *out = packed;
        for (int row = first_row; row < end_row; row++) {
            for (int column = first_column; column < end_column; column++, out += STRIDE) {
                if (row < b->primary_rows && column < b->primary_columns)
                    memcpy(out, b->primary + (row * b->primary_columns + column) * STRIDE,
                           STRIDE * sizeof(jint));
                else
                    pack_cell(b, &blank, 1, out);
                if (column == end_column - 1 && out[6] == 2) out[6] = 1;
            }
        }
    } else {
        pack_screen(b, first_row, end_row, first_column, end_column, packed);
    }
    (*env)->ReleaseIntArrayElements(env, array, packed, 0);
    return array;
}
