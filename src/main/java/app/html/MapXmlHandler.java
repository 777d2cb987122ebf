/*
 * Builds an in-memory mind map from the SAX events of a map XML document. Each startElement call
 * reads one tag's attributes and updates the root of the Map held in the shared ParseState, or
 * creates a branch, arrow, cloud or image element in it. Nesting of node tags is tracked in
 * nodeStack: startElement pushes exactly one entry per node tag and endElement pops it, so the
 * last entry is the parent for branches and images found inside. Arrows and clouds find their
 * owner by id through map.findElementById instead of through the stack. A failure inside one tag's
 * block is caught and printed so the rest of the document still loads, while parser warnings and
 * errors are written to the Crashlytics log.
 */
package app.html;

import android.graphics.PointF;


import app.branch.Branch;
import app.map.root.RootBranch;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import elrevo.gemmorg.map.Map;
import elrevo.gemmorg.ui.ProgressBar;

import kotlin.collections.CollectionsKt;

import app.element.BranchStyle;
import app.branch.ControlHandle;
import app.element.Element;
import image.ImageListener;

import app.mapedit.element.CursorElement;

import imaging.ImageSource;

import arrow.Arrow;

import kotlin.jvm.internal.Intrinsics;

import cloud.CloudElement;

import image.ImageElement;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX callback handler that turns node, map, arrow, cloud and image tags into elements of the map
 * supplied by its ParseState.
 */
public final class MapXmlHandler extends DefaultHandler {
    /**
     * Supplies the target map, the progress bar and the showProgress flag, which startElement
     * reads afresh on each call.
     */
    public final ParseState parseState;
    /**
     * Counts node tags that reached the progress step without an exception, including nodes of
     * unknown type. It is never reset in this class, so reusing one handler for a second parse
     * would continue counting from the first.
     */
    public int progressCount;
    /**
     * Holds an Element, or null for a node that failed, for each node tag currently open. The last
     * entry is the parent of any branch or image read next.
     */
    public final ArrayList nodeStack;

    /**
     * The stack starts empty, so the first node tag has no parent entry to attach to.
     */
    public MapXmlHandler(ParseState parseState) {
        super();
        this.parseState = parseState;
        this.nodeStack = new ArrayList();
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(localName, "localName");
        Intrinsics.checkNotNullParameter(qName, "qName");
        // Only node tags pop. Map, arrow, cloud and image tags push nothing, so their closing tags
        // need no action. Because startElement always adds one entry per node tag, the list is
        // never empty here.
        if (qName.equals("node")) {
            ArrayList arrayList = this.nodeStack;
            // Pairs with the push (or the empty slot) of the node branch in startElement, so the
            // stack depth follows the nesting of node tags.
            arrayList.remove(CollectionsKt.getLastIndex(arrayList));
        }
    }

    @Override
    public final void error(SAXParseException e) {
        Intrinsics.checkNotNullParameter(e, "e");
        // Errors are only logged and never rethrown, so the handler itself does not stop parsing.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // With no Crashlytics instance available, this throws a NullPointerException out of the
        // callback instead of logging.
        if (crashlytics == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        // The logged text is fixed, so every recoverable error adds an identical line and the
        // exception's own message is not included.
        String msg = "XMLReader" + ": " + "Error occurred";
        crashlytics.log(msg);
    }

    /**
     * Uses the same logging path as error, with a different fixed message. The handler does not
     * throw, so anything that ends the parse after a fatal error comes from the parser itself.
     */
    @Override
    public final void fatalError(SAXParseException e) {
        Intrinsics.checkNotNullParameter(e, "e");
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (crashlytics == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        String msg = "XMLReader" + ": " + "Fatal error occurred";
        crashlytics.log(msg);
    }

    /**
     * Dispatches on qName. Each supported tag is handled in its own block with its own try/catch,
     * so a bad value such as a non-numeric number aborts only the rest of that tag's block. A
     * missing attribute falls back to the literal default shown next to it.
     */
    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attr) {
        ArrayList nodeStack = this.nodeStack;
        ParseState parseState = this.parseState;
        boolean showProgress = parseState.showProgress;
        ProgressBar progressBar = parseState.progressBar;
        Map map = parseState.map;

        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(localName, "localeName");
        Intrinsics.checkNotNullParameter(qName, "gName");
        Intrinsics.checkNotNullParameter(attr, "attr");

        // On the map tag, nodeCount sets the progress bar's maximum. For example, nodeCount="120"
        // lets the bar run up to 120 node tags. A missing count gives 0, and a non-numeric count
        // throws into the catch, leaving the maximum unchanged.
        boolean equals = qName.equals("map");

        if (equals) {
            try {
                String value = attr.getValue("nodeCount");
                if (value == null) {
                    value = "0";
                }
                Integer numberOfNodesCount = Integer.valueOf(value);
                if (showProgress) {
                    Intrinsics.checkNotNull(numberOfNodesCount);
                    progressBar.setMax(numberOfNodesCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (qName.equals("node")) {
            // Records the depth before this node, so the check after the try can tell whether the
            // node was pushed.
            int openNodes = nodeStack.size();
            try {
                Element node = null;
                // ROOT or Branch
                if (Intrinsics.areEqual(attr.getValue("type"), "root")) {
                    // ROOT
                    RootBranch root = map.getRoot();
                    String value = attr.getValue("id");
                    if (value == null) {
                        value = "";
                    }
                    RootBranch root2 = root;
                    root2.setId(value);
                    RootBranch root3 = root;
                    String value2 = attr.getValue("positionX");
                    if (value2 == null) {
                        value2 = "2000.0";
                    }
                    root3.getPosition().x = Float.parseFloat(value2);
                    RootBranch root4 = root;
                    String value3 = attr.getValue("positionY");
                    if (value3 == null) {
                        value3 = "2000.0";
                    }
                    root4.getPosition().y = Float.parseFloat(value3);
                    RootBranch root5 = root;
                    String value4 = attr.getValue("angle");
                    if (value4 == null) {
                        value4 = "0";
                    }
                    // The angle is parsed as an int, so a value like "45.0" throws
                    // NumberFormatException. The root then keeps its earlier fields but gets no
                    // text or style, and only an empty slot is pushed.
                    root5.rotation = Integer.parseInt(value4);
                    RootBranch root6 = root;
                    String value5 = attr.getValue("scale");
                    if (value5 == null) {
                        value5 = "1";
                    }
                    root6.scale = Float.parseFloat(value5);
                    node = root;
                }

                // Text is read for every node tag but applied only when the type is root or
                // branch.
                String value6 = attr.getValue("text");
                if (value6 == null) {
                    value6 = "";
                }
                // Unicode escapes are decoded first, then &quot; is turned into a double quote.
                // The same text is passed to the Branch constructor and to setText below.
                String text = TextUtil.decodeUnicodeEscapes(value6);
                // For example, the stored text say &quot;hi&quot; becomes say "hi".
                String parsedText = text.replace("&quot;", "\"");

                // Branch
                if (Intrinsics.areEqual(attr.getValue("type"), "branch")) {
                    // The angle and length are floats, but the four point coordinates below use
                    // parseInt. A coordinate like "12.5" throws, and the branch is never created.
                    String value7 = attr.getValue("angle");
                    if (value7 == null) {
                        value7 = "0";
                    }
                    float angle = Float.parseFloat(value7);

                    String value8 = attr.getValue("length");
                    if (value8 == null) {
                        value8 = "0";
                    }
                    float length = Float.parseFloat(value8);

                    String value9 = attr.getValue("startPointX");
                    if (value9 == null) {
                        value9 = "0";
                    }
                    int startPointX = Integer.parseInt(value9);

                    String value10 = attr.getValue("startPointY");
                    if (value10 == null) {
                        value10 = "0";
                    }
                    int startPointY = Integer.parseInt(value10);

                    String value11 = attr.getValue("endPointX");
                    if (value11 == null) {
                        value11 = "0";
                    }
                    int endPointX = Integer.parseInt(value11);

                    String value12 = attr.getValue("endPointY");
                    if (value12 == null) {
                        value12 = "0";
                    }
                    int endPointY = Integer.parseInt(value12);

                    // The parent is the innermost open node. On an empty stack, CollectionsKt.last
                    // throws NoSuchElementException, the catch absorbs it, and a branch outside
                    // any node is skipped.
                    Branch branch = new Branch(map, (Element) CollectionsKt.last(nodeStack), parsedText, angle, length);
                    branch.startPoint = new PointF(startPointX, startPointY);
                    branch.setEndPoint(new PointF(endPointX, endPointY));

                    String value13 = attr.getValue("id");
                    if (value13 == null) {
                        value13 = "";
                    }
                    branch.setId(value13);

                    String value14 = attr.getValue("startWidth");
                    if (value14 == null) {
                        value14 = "0";
                    }
                    // Math.max of an int and a float yields a float with a floor of 1.5. A missing
                    // or "0" startWidth gives 1.5, and "3" gives 3.0. Integer.valueOf rejects
                    // "2.5", which aborts the rest of the node.
                    branch.thickness = Math.max(Integer.valueOf(value14).intValue(), 1.5F);

                    String value15 = attr.getValue("endWidth");
                    if (value15 == null) {
                        value15 = "0";
                    }
                    // The endWidth attribute gets the same 1.5 floor and is stored in
                    // subtreeWidth.
                    branch.subtreeWidth = Math.max(Integer.valueOf(value15).intValue(), 1.5F);

                    ((Element) CollectionsKt.last(nodeStack)).children.add(branch);

                    // Each trunk branch read calls nextAngle once, in document order.
                    if (branch.isTrunk()) {
                        branch.map.getRoot().nextAngle();
                    }

                    // Both control handles take their ratio and angleLength from separate
                    // attributes, each defaulting to 0.
                    ControlHandle controlPoint = branch.startHandle;
                    String value16 = attr.getValue("ctrl1Ratio");
                    if (value16 == null) {
                        value16 = "0";
                    }
                    controlPoint.ratio = Float.parseFloat(value16);

                    ControlHandle controlPoint2 = branch.endHandle;
                    String value17 = attr.getValue("ctrl2Ratio");
                    if (value17 == null) {
                        value17 = "0";
                    }
                    controlPoint2.ratio = Float.parseFloat(value17);

                    ControlHandle controlPoint3 = branch.startHandle;
                    String value18 = attr.getValue("ctrl1AngleLength");
                    if (value18 == null) {
                        value18 = "0";
                    }
                    controlPoint3.angleLength = Float.parseFloat(value18);

                    ControlHandle controlPoint4 = branch.endHandle;
                    String value19 = attr.getValue("ctrl2AngleLength");
                    if (value19 == null) {
                        value19 = "0";
                    }
                    controlPoint4.angleLength = Float.parseFloat(value19);

                    node = branch;
                }

                // The node is null when the type attribute is missing or is neither root nor
                // branch. Nothing is applied then, and the node gets only an empty slot below.
                if (node != null) {
                    node.setText(parsedText);

                    String value20 = attr.getValue("fontSize");
                    if (value20 == null) {
                        value20 = "0";
                    }
                    Element branch2 = node;
                    branch2.setFontSize(Integer.parseInt(value20));

                    String value21 = attr.getValue("textColor");
                    if (value21 == null) {
                        value21 = "0";
                    }
                    // Colors are parsed as signed decimal ints. A value above 2147483647, such as
                    // 4278190080, or a hex form throws and aborts the rest of the node, including
                    // its push.
                    node.textColor = Integer.parseInt(value21);

                    String value22 = attr.getValue("shapeColor");
                    if (value22 == null) {
                        value22 = "0";
                    }
                    node.color = Integer.parseInt(value22);

                    String value23 = attr.getValue("check");
                    if (value23 == null) {
                        value23 = "false";
                    }
                    boolean isCheck = Boolean.parseBoolean(value23);

                    String value24 = attr.getValue("denial");
                    if (value24 == null) {
                        value24 = "false";
                    }
                    boolean isDenial = Boolean.parseBoolean(value24);

                    String value25 = attr.getValue("attention");
                    if (value25 == null) {
                        value25 = "false";
                    }
                    boolean isAttention = Boolean.parseBoolean(value25);

                    String value26 = attr.getValue("circleRed");
                    if (value26 == null) {
                        value26 = "false";
                    }
                    boolean isCircleRed = Boolean.parseBoolean(value26);

                    String value27 = attr.getValue("circleYellow");
                    if (value27 == null) {
                        value27 = "false";
                    }
                    boolean isCircleYellow = Boolean.parseBoolean(value27);

                    String value28 = attr.getValue("circleBlue");
                    if (value28 == null) {
                        value28 = "false";
                    }
                    boolean isCircleBlue = Boolean.parseBoolean(value28);

                    String value29 = attr.getValue("isCollapsed");
                    if (value29 == null) {
                        value29 = "false";
                    }
                    boolean isCollapsed = Boolean.parseBoolean(value29);

                    // The first true flag wins, in the order check, denial, attention, red,
                    // yellow, blue. With check="true" and denial="true" the style is CHECK. If no
                    // flag is set, the element's style is left as it was.
                    if (isCheck) {
                        node.style = BranchStyle.CHECK;
                    } else if (isDenial) {
                        node.style = BranchStyle.DENIAL;
                    } else if (isAttention) {
                        node.style = BranchStyle.ATTENTION;
                    } else if (isCircleRed) {
                        node.style = BranchStyle.CIRCLE_RED;
                    } else if (isCircleYellow) {
                        node.style = BranchStyle.CIRCLE_YELLOW;
                    } else if (isCircleBlue) {
                        node.style = BranchStyle.CIRCLE_BLUE;
                    }

                    String value30 = attr.getValue("link");
                    if (value30 == null) {
                        value30 = "";
                    }
                    Element branch3 = node;
                    branch3.link = value30;

                    String value31 = attr.getValue("theme");
                    if (value31 == null) {
                        value31 = "";
                    }
                    // branch2 and branch3 are the same object as node. The theme name defaults to
                    // an empty string.
                    branch2.setStyleName(value31);

                    String value32 = attr.getValue("gradient");
                    if (value32 == null) {
                        value32 = "0";
                    }
                    node.gradient = Integer.parseInt(value32);

                    Element branch4 = node;
                    branch4.collapsed = isCollapsed;

                    // The push happens only after every attribute above has parsed. A failure
                    // anywhere earlier leaves the node off the stack.
                    nodeStack.add(node);
                }

                // The pre-increment means the first node shows as 1. The bar updates only when
                // showProgress is set.
                int parsedCount = ++progressCount;
                if (showProgress) {
                    progressBar.setProgressOverride(parsedCount);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A node that was not pushed still gets an empty slot, so the pop in endElement takes
            // the right entry; its children find no parent and are dropped with it.
            if (nodeStack.size() == openNodes) {
                nodeStack.add(null);
            }
        }

        // An arrow's owner is resolved by id, not by the stack, so the owner's position in the
        // document matters only through what findElementById can see at this point.
        if (qName.equals("arrow")) {
            try {
                String value = attr.getValue("parentElementId");
                if (value == null) {
                    value = "";
                }
                String parentElementId = value;
                CursorElement parentElementId2 = map.findElementById(parentElementId);

                // When no element matches the id, an Arrow is built on the root with the id as its
                // third argument. None of the tag's other attributes are applied, and this block
                // does not add it to the arrow list.
                if (parentElementId2 == null) {
                    new Arrow(map, map.getRoot(), parentElementId);
                } else {
                    // When the owner is found, the third constructor argument is null, and all
                    // attributes below are applied.
                    Arrow arrow = new Arrow(map, parentElementId2, null);
                    String value2 = attr.getValue("id");
                    if (value2 == null) {
                        value2 = "";
                    }
                    arrow.setId(value2);
                    String value3 = attr.getValue("foregroundColor");
                    if (value3 == null) {
                        value3 = "0";
                    }
                    // The foregroundColor attribute goes to textColor and backgroundColor goes to
                    // color. Both are signed decimal ints, like node colors.
                    arrow.textColor = Integer.parseInt(value3);
                    String value4 = attr.getValue("backgroundColor");
                    if (value4 == null) {
                        value4 = "0";
                    }
                    arrow.color = Integer.parseInt(value4);
                    String value5 = attr.getValue("controlDistance");
                    if (value5 == null) {
                        value5 = "0";
                    }
                    // The controlDistance attribute is stored as the arrow's curvature.
                    arrow.curvature = Float.parseFloat(value5);
                    String value6 = attr.getValue("text");
                    if (value6 == null) {
                        value6 = "";
                    }
                    // Arrow labels get the Unicode decoding but not the &quot; replacement that
                    // node text gets.
                    arrow.setText(TextUtil.decodeUnicodeEscapes(value6));
                    String value7 = attr.getValue("link");
                    if (value7 == null) {
                        value7 = "";
                    }
                    arrow.link = value7;
                    String value8 = attr.getValue("endPointX");
                    if (value8 == null) {
                        value8 = "0";
                    }
                    // Unlike branch points, the arrow end point is parsed as floats, so "12.5" is
                    // accepted here.
                    float endPointX = Float.parseFloat(value8);
                    String value9 = attr.getValue("endPointY");
                    if (value9 == null) {
                        value9 = "0";
                    }
                    float endPointY = Float.parseFloat(value9);
                    arrow.setPosition(new PointF(endPointX, endPointY));
                    // The arrow is added to the map's list only after every attribute has parsed.
                    // A failing value leaves it out of the list.
                    arrow.map.getArrowList().add(arrow);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (qName.equals("cloud")) {
            try {
                String value = attr.getValue("parentBranchId");
                if (value == null) {
                    value = "";
                }
                String parentBranchId = value;
                CursorElement parentBranchId2 = map.findElementById(parentBranchId);
                // An unknown parentBranchId skips the cloud without any message.
                if (parentBranchId2 != null) {
                    // If the id belongs to an element that is not a Branch, the cast throws
                    // ClassCastException, the catch absorbs it, and the cloud is dropped.
                    Branch parentBranch = (Branch) parentBranchId2;
                    CloudElement cloud = new CloudElement(map, parentBranch);
                    String value2 = attr.getValue("id");
                    if (value2 == null) {
                        value2 = "";
                    }
                    cloud.setId(value2);
                    String value3 = attr.getValue("backgroundColor");
                    if (value3 == null) {
                        value3 = "0";
                    }
                    CloudElement cloud2 = cloud;
                    // Integer.valueOf parses decimal like parseInt, so the same signed-int rule as
                    // node colors applies to backgroundColor.
                    cloud2.color = Integer.valueOf(value3).intValue();
                    String value4 = attr.getValue("link");
                    if (value4 == null) {
                        value4 = "";
                    }
                    cloud2.link = value4;
                    String value5 = attr.getValue("theme");
                    if (value5 == null) {
                        value5 = "";
                    }
                    cloud2.setStyleName(value5);
                    String value6 = attr.getValue("gradient");
                    if (value6 == null) {
                        value6 = "0";
                    }
                    cloud2.gradient = Integer.valueOf(value6).intValue();
                    // The cloud joins the map's cloud list only after its id, color, link, theme
                    // and gradient have all parsed.
                    cloud2.map.getCloudList().add(cloud2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (qName.equals("image")) {
            // The image goes to the innermost open node, or to the map itself when no node is
            // open. A null slot left by a failed node gives a null parent, and the image is then
            // dropped by the catch below.
            ImageListener parentElementId3 = nodeStack.isEmpty() ? map : (ImageListener) CollectionsKt.last(nodeStack);
            try {
                ImageElement image = new ImageElement(map, parentElementId3);
                String value = attr.getValue("id");
                if (value == null) {
                    value = "";
                }
                image.setId(value);
                ImageSource imageSource = image.source;
                String value2 = attr.getValue("imageFilePath");
                if (value2 == null) {
                    value2 = "";
                }
                imageSource.setFilePath(value2);
                // Every numeric image attribute defaults to 0, including imageScale, unlike the
                // root's scale default of 1.
                String value3 = attr.getValue("imageRelativeAngle");
                if (value3 == null) {
                    value3 = "0";
                }
                image.relativeAngle = Float.parseFloat(value3);
                String value4 = attr.getValue("imageRelativeLength");
                if (value4 == null) {
                    value4 = "0";
                }
                image.relativeLength = Float.parseFloat(value4);
                String value5 = attr.getValue("imageBaseAngle");
                if (value5 == null) {
                    value5 = "0";
                }
                image.baseAngle = Float.parseFloat(value5);
                String value6 = attr.getValue("imageScale");
                if (value6 == null) {
                    value6 = "0";
                }
                image.scale = Float.parseFloat(value6);
                String value7 = attr.getValue("imageAngle");
                if (value7 == null) {
                    value7 = "0";
                }
                image.angle = Float.parseFloat(value7);
                String value8 = attr.getValue("link");
                if (value8 == null) {
                    value8 = "";
                }
                image.link = value8;
                // The image is attached only after all its attributes have parsed. Any failure
                // above leaves it unattached.
                parentElementId3.addImage(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Warnings follow the same logging path as errors, with a fixed "Warning" message, and never
     * interrupt parsing.
     */
    @Override
    public final void warning(SAXParseException e) {
        Intrinsics.checkNotNullParameter(e, "e");
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (crashlytics == null) {
            throw new NullPointerException("FirebaseCrashlytics component is not present.");
        }
        String msg = "XMLReader" + ": " + "Warning";
        crashlytics.log(msg);
    }
}
