// Stand-in for the reader's native PDF engine, which can't be had here. It hands the real work to
// Apache PDFBox: opening, page sizes, rendering and the characters' boxes. Pages are numbered
// from 1; sizes and boxes are in PDF units (1/72 inch) from the page's top-left corner.
package com.ycan;

import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDFFileLib {
	private static final Map<Long, PDDocument> documents = new HashMap<Long, PDDocument>();
	private static long nextHandle = 1;

	/** Opens the file and returns its handle, or 0 when it can't be read as a PDF. */
	public long OpenFile(String path) {
		try {
			PDDocument doc = Loader.loadPDF(new File(path));
			synchronized (documents) {
				long handle = nextHandle++;
				documents.put(handle, doc);
				return handle;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private static PDDocument document(long handle) {
		synchronized (documents) {
			return documents.get(handle);
		}
	}

	private static PDRectangle box(long handle, int page) {
		return document(handle).getPage(page - 1).getCropBox();
	}

	public long getMaxPage(long handle) {
		PDDocument doc = document(handle);
		return doc == null ? 0 : doc.getNumberOfPages();
	}

	public long getOriPageWidth(long handle, int page) {
		return (long) box(handle, page).getWidth();
	}

	public long getOriPageHeight(long handle, int page) {
		return (long) box(handle, page).getHeight();
	}

	/**
	 * Renders the page scaled to sizeX by sizeY and copies the patch at (patchX, patchY) of
	 * patchWidth by patchHeight pixels into bm's top-left corner.
	 */
	public void displayPatch(long handle, Bitmap bm, int page, int sizeX, int sizeY,
			int patchX, int patchY, int patchWidth, int patchHeight) {
		PDDocument doc = document(handle);
		PDRectangle rect = box(handle, page);
		int w = Math.min(patchWidth, bm.getWidth());
		int h = Math.min(patchHeight, bm.getHeight());
		if (w <= 0 || h <= 0) {
			return;
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setBackground(java.awt.Color.WHITE);
		g.clearRect(0, 0, w, h);
		g.translate(-patchX, -patchY);
		g.scale(sizeX / rect.getWidth(), sizeY / rect.getHeight());
		try {
			synchronized (doc) {
				new PDFRenderer(doc).renderPageToGraphics(page - 1, g);
			}
		} catch (IOException e) {
			return;
		} finally {
			g.dispose();
		}
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		bm.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/** One box per character of the page, in reading order, each line ended by "\r" and "\n". */
	public List<PDFText> GetCharArr(long handle, int page) {
		final List<PDFText> chars = new ArrayList<PDFText>();
		PDDocument doc = document(handle);
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String text, List<TextPosition> positions) {
					for (TextPosition p : positions) {
						float top = p.getYDirAdj() - p.getHeightDir();
						chars.add(new PDFText(p.getUnicode(), p.getXDirAdj(), top,
								p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj()));
					}
				}

				@Override
				protected void writeLineSeparator() {
					if (chars.isEmpty()) {
						return;
					}
					PDFText last = chars.get(chars.size() - 1);
					for (String end : new String[] {"\r", "\n"}) {
						chars.add(new PDFText(end, last.GetTextRight(), last.GetTextTop(),
								last.GetTextRight(), last.GetTextBottom()));
					}
				}
			};
			stripper.setSortByPosition(true);
			stripper.setStartPage(page);
			stripper.setEndPage(page);
			synchronized (doc) {
				stripper.getText(doc);
			}
		} catch (IOException e) {
			chars.clear();
		}
		return chars;
	}
}
