/*
 * Adapts one page of a shared name list for a grid. Position p on page n maps to list index
 * n*pageSize+p, and each cell is an ImageView showing the drawable whose resource name is that
 * list entry.
 */
package com.alnoVo.kh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.yxxinglin.xzid14100.R;

import java.util.List;

/**
 * 一页表情的适配器: 显示列表中从 page*pageSize 起的至多 pageSize 个表情(含删除键)
 */
public class ExpressionGridAdapter extends BaseAdapter {
    private int page;
    private int pageSize;
    private List<String> list;
    private LayoutInflater inflater;

    public ExpressionGridAdapter(int page, int pageSize, List<String> list,
            LayoutInflater inflater) {
        this.page = page;
        this.pageSize = pageSize;
        this.list = list;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        // Counts the names left from this page's start, capped at a full page; for example, 40
        // names with pageSize 18 give 18, 18 and 4 cells on pages 0, 1 and 2.
        return Math.min(pageSize, list.size() - page * pageSize);
    }

    @Override
    public String getItem(int position) {
        return list.get(page * pageSize + position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView cell = (ImageView) (convertView != null ? convertView
                : inflater.inflate(R.layout.item_expression, parent, false));
        Context context = inflater.getContext();
        cell.setImageResource(context.getResources().getIdentifier(
                getItem(position), "drawable", context.getPackageName()));
        return cell;
    }
}
