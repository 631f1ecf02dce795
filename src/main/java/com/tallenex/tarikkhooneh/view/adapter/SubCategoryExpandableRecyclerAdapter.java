/*
 * Binds an expandable list from the bignerdranch library. Parent items become question rows
 * (faq_question_row) and child items become answer rows (faq_answer_row), and each row shows one
 * title string. The library decides whether a position is a parent or a child and calls the
 * matching create and bind methods. The list must hold SubcategoryParentListItem parents with
 * SubcategoryChildListItem children, because both bind methods cast to those types and throw
 * ClassCastException for anything else.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.tallenex.tarikkhooneh.R;

import java.util.List;

/**
 * Lists questions (SubcategoryParentListItem) whose rows expand to show their answers
 * (SubcategoryChildListItem). The library makes a tap on a question row expand or collapse it.
 */
public class SubCategoryExpandableRecyclerAdapter extends ExpandableRecyclerAdapter<SubCategoryExpandableRecyclerAdapter.QuestionViewHolder, SubCategoryExpandableRecyclerAdapter.AnswerViewHolder> {
    private LayoutInflater mInflater;

    public SubCategoryExpandableRecyclerAdapter(Context context, List<ParentListItem> list) {
        // The library builds its rows from these parents and from the children of any expanded
        // parent.
        super(list);
        // One inflater, created here from the given context, is reused for every row.
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public QuestionViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = mInflater.inflate(R.layout.faq_question_row, parentViewGroup, false);
        return new QuestionViewHolder(view);
    }

    @Override
    public AnswerViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
        View view = mInflater.inflate(R.layout.faq_answer_row, childViewGroup, false);
        return new AnswerViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(QuestionViewHolder parentViewHolder, int position, ParentListItem parentListItem) {
        // position is the library's adapter position and is not needed, since the item is passed
        // in directly.
        parentViewHolder.tv_question.setText(((SubcategoryParentListItem) parentListItem).getmTitle());
    }

    @Override
    public void onBindChildViewHolder(AnswerViewHolder childViewHolder, int position, Object childListItem) {
        // The library passes children as Object, hence the cast.
        childViewHolder.tv_answer.setText(((SubcategoryChildListItem) childListItem).getmTitle());
    }

    public class QuestionViewHolder extends ParentViewHolder {
        TextView tv_question;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            tv_question = (TextView) itemView.findViewById(R.id.tv_question);
        }
    }

    public class AnswerViewHolder extends ChildViewHolder {
        TextView tv_answer;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            tv_answer = (TextView) itemView.findViewById(R.id.tv_answer);
        }
    }
}
