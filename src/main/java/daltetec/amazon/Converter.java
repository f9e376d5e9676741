/*
 * Turns the Textract blocks of one page into an OcrPage tree made of one zone, its lines and their
 * words, returned together with the page angle. Blocks are indexed by id so that LINE blocks can
 * resolve their WORD children. The vector between the first two polygon points of the longest line
 * gives the angle. convert() must run first on each instance, because it sets _helper and
 * _dpiRotY, which getLine, getWord, getBBox and calcPoints read. When the orientation implies a
 * quarter turn, page width, height and dpi are swapped so the page is described upright.
 */
package daltetec.amazon;

import com.imagetrust.tc.model.object.NuanceOcrConfig;
import com.imagetrust.tc.model.object.RenditionInfo;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import daltetec.extract.OcrException;
import daltetec.geom.Vector2D;
import daltetec.model.ocr.OcrChar;
import daltetec.model.ocr.OcrLine;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.model.ocr.OcrUnit;
import daltetec.model.ocr.OcrWord;
import daltetec.model.ocr.OcrZone;
import daltetec.util.G2DHelper;
import daltetec.util.G2DUtils;

import software.amazon.awssdk.services.textract.model.Block;
import software.amazon.awssdk.services.textract.model.BlockType;
import software.amazon.awssdk.services.textract.model.Point;
import software.amazon.awssdk.services.textract.model.Relationship;
import software.amazon.awssdk.services.textract.model.RelationshipType;

class Converter {
	/**
	 * Fraction of a box's height, measured from its top, taken as the text baseline; calcPoints
	 * also uses it to scale box height to point size.
	 */
	private final static float BASELINE_RATIO = 0.8f;// baseline ratio 

	/**
	 * Every block keyed by id; getLine resolves CHILD ids through this map.
	 */
	private Map<String, Block> _blocks;
	private final List<Block> _lines; // this collection is secondary view of all LINE blocks branched out from _blocks collection
	/**
	 * Pixel size of the rendition as given; getVector scales relative coordinates by these values.
	 */
	private final int _width;
	private final int _height;
	private final double _dpiX;
	private final double _dpiY;
	/**
	 * Set in convert(): the horizontal dpi when dimensions are swapped, otherwise the vertical
	 * one.
	 */
	private double _dpiRotY; // vertical dpi of the upright page
	private G2DHelper _helper; // skewed->deskewed mapping calculator
	/**
	 * When set, generateChildren is also called on each kept word.
	 */
	private boolean _generateChildren;

	/**
	 * If ids repeat, the last block in list order is kept, because later puts replace earlier
	 * ones.
	 */
	private Converter(List<Block> blocks, int width, int height, double dpiX, double dpiY, boolean generateChildren) {
		_width = width;
		_height = height;
		_dpiX = dpiX;
		_dpiY = dpiY;
		_blocks = new HashMap<>(blocks.size());
		for (Block b : blocks) {
			_blocks.put(b.id(), b);
		}
		_lines = blocks.stream().filter(block -> block.blockType() == BlockType.LINE).collect(Collectors.toList());
		_generateChildren = generateChildren;
	}

	private Converter(List<Block> blocks, RenditionInfo ri, boolean generateChildren) {
		this(blocks, ri.getWidth(), ri.getHeight(), ri.dpiXget(), ri.dpiYget(), generateChildren);
	}

	public static OcrPageInfo convert(List<Block> blocks, RenditionInfo ri, boolean generateChildren) throws OcrException {
		Converter c = new Converter(blocks, ri, generateChildren);
		return c.convert();
	}

	public OcrPageInfo convert() throws OcrException {
		int plang = 0; // fixme: lang
		final double angle = getPageAngle();
		final int rot = G2DUtils.getOrientation(angle);
		// For example, a 2550 x 3300 rendition whose orientation comes back as 90 gives an upright
		// page 3300 wide and 2550 high, with dpiX and dpiY exchanged as well.
		final boolean swapDims = rot % 180 > 0;
		_dpiRotY = swapDims ? _dpiX : _dpiY;

		// Built on the upright dimensions and the negated page angle; getBBox and the pixel-height
		// checks in getWord and calcPoints depend on it.
		_helper = new G2DHelper(swapDims
				? _height
				: _width, swapDims
				? _width
				: _height, -angle);

		OcrPage ocrPage = new OcrPage();
		// The page box is relative and covers the full unit square.
		ocrPage.setbBox(new Rectangle2D.Double(0, 0, 1, 1));
		ocrPage.setWidth(swapDims
				? _height
				: _width);
		ocrPage.setHeight(swapDims
				? _width
				: _height);
		ocrPage.setDpiX(swapDims
				? _dpiY
				: _dpiX);
		ocrPage.setDpiY(swapDims
				? _dpiX
				: _dpiY);
		ocrPage.setLanguage(plang);
		ocrPage.setRejectChar('\ufffd');

		// With no LINE blocks, getPageAngle has returned 0 and the page goes out with no zones.
		if (_lines.isEmpty()) {
			return new OcrPageInfo(() -> ocrPage, angle);
		}

		OcrZone ocrZone = new OcrZone();
		ocrZone.setOrientation(OcrZone.ZoneOrientation.Normal);
		ocrPage.add(ocrZone);
		for (Block l : _lines) {
			OcrLine line = getLine(l);
			// Lines whose words were all skipped are left out of the zone.
			if (line.getChildCount() > 0) {
				ocrZone.add(line);
			}
		}
		if (!_lines.isEmpty()) {
			// fixFontstuff runs after these box adjustments, so line baselines come from the
			// adjusted line boxes, and it runs before determineTextAttrs.
			ocrPage.prune();
			ocrPage.determineBoxes(false);
			ocrPage.adjustBBoxes();
			ocrPage.adjustConfidences(); // fixme: check this.
			fixFontstuff(ocrPage);
			ocrPage.determineTextAttrs();
		}
		return new OcrPageInfo(() -> ocrPage, angle);
	}

	private OcrLine getLine(Block l) throws OcrException {
		// Only the first CHILD relationship is read; its ids list the line's words in order.
		Optional<Relationship> children = l.relationships().stream().filter(relationship -> relationship.type() == RelationshipType.CHILD).findFirst();
		List<String> rels = children.get().ids();
		OcrLine ocrLine = new OcrLine();
		ocrLine.setbBox(getBBox(l));
		for (String r : rels) {
			Block w = _blocks.get(r);
			// A dangling id or a non-WORD child fails the whole page with OcrException rather than
			// skipping the line.
			if (w == null) {
				throw new OcrException(String.format("Line child not found (%s)", r));
			}
			if (w.blockType() != BlockType.WORD) {
				throw new OcrException(String.format("Line child is not a word (%s)", w.blockType()));
			}
			OcrWord ocrWord = getWord(w);
			if (ocrWord != null) {
				ocrLine.add(ocrWord);
			}
		}
		return ocrLine;
	}

	private OcrWord getWord(Block w) {
		String text = w.text();
		if (text.isEmpty()) {
			return null;
		}
		Rectangle2D bbox = getBBox(w);
		// The relative height is scaled by the helper's rotated height; for example, 0.002 of 3300
		// px is 6.6 px, and that word is dropped.
		double pxHeight = bbox.getHeight() * _helper.getHeightRot();
		if (pxHeight <= 7) { // skip really tiny words
			return null;
		}
		float ptSize = calcPoints(bbox);

		OcrWord ocrWord = new OcrWord(text);
		ocrWord.setbBox(bbox);
		ocrWord.setBaseLine(bbox.getY() + bbox.getHeight() * BASELINE_RATIO);
		ocrWord.setPointSize(ptSize);
		// Textract confidence is on a 0 to 100 scale, so 95.5 becomes 0.955.
		ocrWord.setConfidence(w.confidence() / 100F);
		ocrWord.setBold(false);
		// The style attributes are fixed defaults: serif, English, and no bold, italic, small
		// caps, strikethrough or underline.
		ocrWord.setFontType(OcrUnit.FontType.Serif);
		ocrWord.setItalic(false);
		ocrWord.setLanguage(NuanceOcrConfig.NuanceOcrLanguage.LANG_ENG.getCsdkId());
		ocrWord.setSmallcaps(false);
		ocrWord.setStrikethrough(false);
		ocrWord.setUnderline(false);
		if (_generateChildren) {
			ocrWord.generateChildren();
		}
		return ocrWord;
	}

	private Rectangle2D getBBox(Block w) {
		// Polygon points are relative to the page. They become a path, are mapped through the
		// helper, and the axis-aligned bounds of the result become the box, so a tilted
		// quadrilateral yields its enclosing rectangle.
		Path2D path = G2DUtils.toPath(w.geometry().polygon().stream().map(p -> new Point2D.Double(p.x().floatValue(), p.y().floatValue())).collect(Collectors.toList()));
		Shape box = _helper.untranslateRelShape(path);
		return box.getBounds2D();
	}

	/**
	 * Example: 0.02 of a 3300 px height is 66 px, times 0.8 gives 52.8 px. At 300 dpi that is 52.8
	 * / 4.1667 = 12.67 pt, rounded to 12.5. This uses the height and dpiY of the upright page.
	 */
	private float calcPoints(Rectangle2D bbox) {
		double pxHeight = bbox.getHeight() * _helper.getHeightRot();
		pxHeight *= BASELINE_RATIO; // fixme: what if lc < b,g,y (hc <> A,G)?
		double px = _dpiRotY / 72; // dpi to pt
		double ptSize = pxHeight / px;

		// Rounds to the nearest half point, so 12.67 becomes 12.5 and 12.8 becomes 13.0.
		ptSize = Math.round(ptSize * 2) / 2f; // round to x.0/x.5
		return (float) ptSize;
	}

	public double getPageAngle() {
		Vector2D vp = null;
		for (Block l : _lines) {
			Vector2D v = getVector(l);
			// The line with the greatest pixel length decides the angle; on a tie the earlier line
			// is kept.
			if (vp == null || v.getLength() > vp.getLength()) {
				vp = v;
			}
		}
		if (vp != null) {
			return Math.toDegrees(vp.getAngle());
		}
		return 0;
	}

	private Vector2D getVector(Block b) {
		// Only the first two polygon points are used; on a 2000 x 1000 page, points (0.1, 0.2) and
		// (0.6, 0.25) give the vector (1000, 50).
		Point p1 = b.geometry().polygon().get(0);
		Point p2 = b.geometry().polygon().get(1);
		return new Vector2D(_width * (p2.x() - p1.x()), _height * (p2.y() - p1.y()));
	}

	private void fixFontstuff(OcrPage ocrPage) {
		List<OcrLine> lines = ocrPage.getLines();
		for (OcrLine l : lines) {
			Rectangle2D.Double bb = l.getbBox();
			double baseline = bb.y + bb.height * BASELINE_RATIO;
			// An existing line baseline wins over the one derived from the box, and whichever is
			// kept is copied to the words and chars that have none.
			if (l.getBaseLine() == null) {
				l.setBaseLine(baseline);
			} else {
				baseline = l.getBaseLine();
			}
			List<OcrWord> words = l.getWords();
			for (OcrWord w : words) {
				if (w.getBaseLine() == null) {
					w.setBaseLine(baseline);
				}
			}
			List<OcrChar> chars = l.getChars();
			for (OcrChar c : chars) {
				if (c.getBaseLine() == null) {
					c.setBaseLine(baseline);
				}
			}
		}
	}

}
